/*
 * Drives the PN file, storage, image-compression and resource-lookup commands through an
 * AppHarness that is started fresh before each test, with native errors sent to the page first.
 * Each test sends a command through pn, which adds the three progress fields in front. It then
 * reads the page's reply with answer, which takes the text assigned to textContent out of the
 * evaluated script. Text payloads pass through TextCodec on the way in and out. The file helper
 * resolves the same %APPDATA% and %TEMP% paths the commands use, so tests can check the files on
 * disk directly.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bridge.AppCommands;
import app.bridge.command.TextCodec;
import app.host.FileUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The ProgressNative (PN) file, storage and settings commands on files under the resource root. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {

    /**
     * Created anew for each test. Its controller's appConfig decides where the % paths resolve.
     */
    private AppHarness h;

    @Before
    public void setUp() {
        h = AppHarness.start();
        // The page takes native errors (window.onnativeerror).
        h.execute("ABACOM:DN:SNEH", "");
    }

    /** Sends a PN command; its fields follow the progress fields "NO_LOADING|false|false". */
    private String pn(String code, String fields) {
        // For example, pn("EF", "%TEMP%/gone.txt") sends code ABACOM:PN:EF with the fields
        // "NO_LOADING|false|false|%TEMP%/gone.txt".
        return h.execute("ABACOM:PN:" + code, "NO_LOADING|false|false|" + fields);
    }

    /** The answer the page gets (the nativeRespond text). */
    static String answer(String js) {
        // String.valueOf turns a null script into "null", so the assertion below fails with the
        // script in its message instead of throwing a NullPointerException. The captured group
        // stops at the first double quote.
        Matcher m = Pattern.compile("textContent = \"([^\"]*)\"").matcher(String.valueOf(js));
        assertTrue("no answer in " + js, m.find());
        return m.group(1);
    }

    private File file(String path) {
        // Resolves with the same appConfig the commands use, so the test touches exactly the files
        // the commands read and write.
        return FileUtils.resolvePath(h.controller.appConfig, path);
    }

    @Test
    public void writeThenReadGivesTheSameText() {
        // Non-ASCII characters, a pipe and a newline are all encoded, so the pipe cannot split the
        // command's pipe-separated fields.
        String text = "línea 1 | 第二行\n";
        assertEquals("true", answer(pn("WF", "%APPDATA%/notes/a.txt|" + TextCodec.encodeString(text))));
        assertEquals(text, TextCodec.decodeString(answer(pn("RF", "%APPDATA%/notes/a.txt"))));
    }

    @Test
    public void existFileIsFalseAfterDelete() {
        // The write's own answer is not checked. The EF call before DF confirms the file exists,
        // so a false afterwards comes from the delete.
        pn("WF", "%TEMP%/gone.txt|" + TextCodec.encodeString("x"));
        assertEquals("true", answer(pn("EF", "%TEMP%/gone.txt")));
        pn("DF", "%TEMP%/gone.txt");
        assertEquals("false", answer(pn("EF", "%TEMP%/gone.txt")));
    }

    @Test
    public void listFilesListsTheFilesWritten() {
        pn("WF", "%TEMP%/lf/one.txt|" + TextCodec.encodeString("1"));
        pn("WF", "%TEMP%/lf/two.txt|" + TextCodec.encodeString("2"));
        // The expected JSON array puts one.txt before two.txt, so this assertion depends on the
        // listing coming back in that order.
        assertEquals("[\"one.txt\",\"two.txt\"]", TextCodec.decodeString(answer(pn("LF", "%TEMP%/lf"))));
    }

    @Test
    public void storageIsReadBackAndSurvivesASessionRestore() {
        assertEquals("true", answer(pn("SAS", "lastBook|" + TextCodec.encodeString("B-42"))));
        assertEquals("B-42", TextCodec.decodeString(answer(pn("GAS", "lastBook"))));
        assertTrue(TextCodec.decodeString(answer(pn("GAAS", ""))).contains("\"lastBook\":\"B-42\""));

        // Because the in-memory storage is cleared first, GAS can only return B-42 if
        // restoreSession reloads what SAS kept.
        AppCommands.getInstance().storage.clear();
        h.controller.restoreSession();
        assertEquals("B-42", TextCodec.decodeString(answer(pn("GAS", "lastBook"))));
    }

    @Test
    public void compressImageWritesASmallerJpeg() throws Exception {
        // Random colours from a fixed seed make a PNG that barely compresses, so the JPEG is
        // reliably smaller. The same seed gives the same image on every run.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                // nextInt(0x1000000) yields any 24-bit RGB value from 0 to 0xFFFFFF.
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        File png = file("%TEMP%/photo.png");
        png.getParentFile().mkdirs();
        ImageIO.write(image, "png", png);

        assertEquals("true", answer(pn("CI", "%TEMP%/photo.png|%TEMP%/photo.jpg|200|70")));
        byte[] jpeg = Files.readAllBytes(file("%TEMP%/photo.jpg").toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the output is checked to be a real JPEG
        // and not just a file with a .jpg name.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {jpeg[0], jpeg[1]});
        assertTrue(jpeg.length < png.length());
        // The 400 pixel wide source comes out 200 wide, matching the third field. Only the width
        // is checked.
        assertEquals(200, ImageIO.read(file("%TEMP%/photo.jpg")).getWidth());
    }

    @Test
    public void localResourceLookupWithoutItsFolderAnswersNotFound() {
        // With the folder removed, the lookup fails, and the error text still names the requested
        // id.
        FileUtils.deleteRecursively(new File(h.controller.appConfig.resourceDir, "localResources"));
        String js = pn("LLR", "no-such-id");
        assertTrue(js, js.contains("onnativeerror") && js.contains("Resource not found: no-such-id"));
    }

    @Test
    public void readingAMissingFileAnswersThroughTheErrorPath() {
        // A failed read does not come back as a textContent answer. It comes back as an
        // onnativeerror script that names the file.
        String js = pn("RF", "%APPDATA%/no-such-file.txt");
        assertTrue(js, js.contains("onnativeerror"));
        assertTrue(js, js.contains("no-such-file.txt"));
    }
}
