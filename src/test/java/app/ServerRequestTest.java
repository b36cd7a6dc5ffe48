/*
 * Exercises server requests, downloads, uploads and zip extraction against an HTTP server process
 * that serves a temporary folder on a free loopback port. The process starts once for the whole
 * class, while each test starts a fresh harness, sends DN:SNEH and points the app's domain at that
 * port. Tests seed data on one side, in the served folder or in app paths resolved through the
 * harness config. They then send one command and compare bytes on the other side.
 */
package app;

import static app.FilesTest.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.bridge.command.TextCodec;
import app.host.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Server requests (PN:RS), downloads, uploads and zip extraction (PZ) against the backend
 * stand-in (stubs/backend), started on a free loopback port that the config's domain names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ServerRequestTest {

    /**
     * Static so the class-level start and stop methods can reach them; the process and its folder
     * are shared by every test in the class.
     */
    private static Process backend;
    private static File served;
    private static int port;
    private AppHarness h;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Root the server reads from and writes to; tests place download sources here and read
        // uploads back from it.
        served = Files.createTempDirectory("backend").toFile();
        port = AppHarness.freePort();
        // One process for the class; every test's requests reach it through the port chosen just
        // before.
        backend = AppHarness.startBackend(served, port);
    }

    @AfterClass
    public static void stopBackend() {
        // Ends the server process after the last test so it does not keep holding the port.
        backend.destroy();
    }

    @Before
    public void setUp() throws Exception {
        h = AppHarness.start();
        h.execute("ABACOM:DN:SNEH", "");
        // Done per test because each harness start reads its own config, whose domain comes from
        // initAba.xml and would not name this port.
        h.pointDomainAt(port);
    }

    /**
     * Expands placeholders such as %TEMP% or %APPDATA% with the current harness config, so the
     * test touches the same file the app's commands resolve.
     */
    private File file(String path) {
        return FileUtils.resolvePath(h.controller.appConfig, path);
    }

    private static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        // Seeding with the length makes the bytes repeat for the same size: randomBytes(5000) in
        // the zip check regenerates exactly the entry written into the archive.
        new Random(n).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void requestServerAnswersWithTheServersReply() throws Exception {
        String js = h.execute("ABACOM:PN:RS", "NO_LOADING|false|false|api/notes|" + TextCodec.encodeString("ping"));
        String reply = TextCodec.decodeString(answer(js));
        // The count is 4 because "ping" is four UTF-8 bytes, so the server received the decoded
        // payload rather than its encoded form.
        assertTrue(reply, reply.contains("\"did\":\"stored\"") && reply.contains("\"bytes\":4"));
        assertEquals("ping", new String(Files.readAllBytes(new File(served, "api/notes").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadCopiesTheFileWithProgressInTheWindowDialog() throws Exception {
        // 300 KiB, that is 307200 bytes of seeded data.
        byte[] bytes = randomBytes(300 * 1024);
        new File(served, "packs").mkdirs();
        Files.write(new File(served, "packs/book.bin").toPath(), bytes);

        String js = h.execute("ABACOM:PZ:RSDF", "Downloading|false|false|packs/book.bin|%TEMP%/dl/book.bin");
        assertEquals("true", answer(js));
        assertArrayEquals(bytes, Files.readAllBytes(file("%TEMP%/dl/book.bin").toPath()));
        // The download reports progress into the window dialog's web view; only its last evaluated
        // script is checked, and it must carry the final 100.
        String window = shadowOf(h.controller.htmlWindow.webView).getLastEvaluatedJavascript();
        assertTrue(window, window.contains("updateProgress(100)"));
    }

    @Test
    public void uploadLeavesTheSameBytesOnTheServer() throws Exception {
        byte[] bytes = randomBytes(80 * 1024);
        File local = file("%TEMP%/up/work.png");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), bytes);

        // Unlike the other commands, this one names host and port in the request itself.
        String js = h.execute("ABACOM:PZ:SFTS", "NO_LOADING|false|false|127.0.0.1:" + port + "|inbox/work.png|%TEMP%/up/work.png");
        // The decoded answer must name the path the file was stored under.
        assertTrue(TextCodec.decodeString(answer(js)).contains("inbox/work.png"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(served, "inbox/work.png").toPath()));
    }

    @Test
    public void extractZipUnpacksUnderTheResourceRoot() throws Exception {
        File zip = file("%TEMP%/lesson.zip");
        zip.getParentFile().mkdirs();
        // Closing the stream writes the archive's central directory; extracting before the block
        // ends would meet an incomplete zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lesson/index.html"));
            out.write("<p>1</p>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("lesson/img/a.bin"));
            out.write(randomBytes(5000));
        }
        assertEquals("true", answer(h.execute("ABACOM:PZ:EZF", "NO_LOADING|false|false|%TEMP%/lesson.zip|%APPDATA%/books")));
        // Entries unpack below the target folder with their lesson/ prefix kept.
        assertEquals("<p>1</p>", new String(Files.readAllBytes(file("%APPDATA%/books/lesson/index.html").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(randomBytes(5000), Files.readAllBytes(file("%APPDATA%/books/lesson/img/a.bin").toPath()));
    }

    @Test
    public void aPathTheServerDoesNotHaveAnswersThroughTheErrorPath() {
        String js = h.execute("ABACOM:PN:RS", "NO_LOADING|false|false|no/such/file.txt");
        // The path is absent from the served folder, so the server answers 404 and the app reports
        // it through onnativeerror with that status in the text.
        assertTrue(js, js.contains("onnativeerror") && js.contains("404"));
    }
}
