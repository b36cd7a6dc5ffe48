/*
 * Runs the chat commands against a relay process started once for the class on a free loopback
 * port, with two app users in one process. ChatManager.instance is static, so a test creates one
 * manager per user and swaps it in with as() before that user's commands. Chat answers are posted
 * later by the chat executor. For that, call() and await() run pending tasks and poll a WebView's
 * last script for up to ten seconds. respond() pulls the decoded text out of such a script, so
 * tests can match message and status JSON.
 */
package app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.bridge.ChatManager;
import app.bridge.command.TextCodec;
import app.host.FileUtils;

import com.google.gson.Gson;

import hk.com.torvoria.android.lib.ACEng;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Chat (CN) against the loopback relay in stubs/chat, with two app users. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ChatTest {

    /**
     * One relay shared by every test in the class; initialize sends its port to IC.
     */
    private static Process relay;
    private static int port;

    private AppHarness h;
    private WebView main;
    private WebView page;
    private WebView status;

    @BeforeClass
    public static void startRelay() throws Exception {
        port = AppHarness.freePort();
        // The resource path looks like file:/…/gson.jar!/com/google/gson/Gson.class; dropping the
        // file: prefix and everything from the ! leaves the jar path for the relay's classpath.
        String gson = Gson.class.getClassLoader().getResource("com/google/gson/Gson.class").getPath()
                .replaceFirst("^file:", "").replaceFirst("!.*$", "");
        // Runs the relay's source file in a new JVM with the app's compiled classes and Gson on
        // the classpath and the native folder on the library path. Error output is merged so a
        // startup failure shows in the first line.
        relay = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + new File("target/native").getAbsolutePath(),
                "-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator + gson,
                "stubs/chat/ChatRelay.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the relay's first line, which must announce it is listening before any test
        // connects.
        String line = new BufferedReader(new InputStreamReader(relay.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("ChatRelay listening"));
    }

    @AfterClass
    public static void stopRelay() {
        relay.destroy();
    }

    @Before
    public void setUp() {
        h = AppHarness.start();
        main = h.mainWebView();
        // The exercise view's page attaches to rooms, and the status page is the one that follows
        // the status list.
        page = h.controller.coreView.getExerciseView().getWebView();
        status = h.controller.coreView.getMDMWebView().getWebView();
    }

    /** Makes the chat manager of one app user the process's manager (a second device). */
    private static ChatManager as(ChatManager user) {
        // Later commands in this process go to this user's manager until swapped again.
        ChatManager.instance = user;
        return user;
    }

    private void await(String what, BooleanSupplier condition) {
        // Runs pending tasks before each check, since chat answers arrive as posted tasks.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            h.idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting for " + what);
    }

    private static String js(WebView wv) {
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        // A missing script counts as empty, so contains() checks need no null test.
        return js == null ? "" : js;
    }

    /** The decoded text a script leaves in the page's nativeRespond element. */
    private static String respond(WebView wv) {
        // Takes the first quoted textContent value and drops a leading "true|" before decoding. So
        // true|text answers yield just the text, and other answers pass whole.
        Matcher m = Pattern.compile("textContent = \"([^\"]*)\"").matcher(js(wv));
        return m.find() ? TextCodec.decodeString(m.group(1).replaceFirst("^true\\|", "")) : "";
    }

    /** Sends a command and waits for its answer, which the chat executor posts later. */
    private void call(WebView wv, String command, String request, String expect) {
        h.execute(wv, command, request);
        await(command, () -> js(wv).contains(expect));
    }

    private void initialize(String user) {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        String rooms = TextCodec.encodeString("{\"r1\":\"\"}");
        // IC fields: user, data folder, host, port, two empty fields, then the encoded rooms JSON
        // naming r1; its answer starts with true and a bar.
        call(main, "ABACOM:CN:IC", user + "|%APPDATA%|" + host + "|" + port + "||" + "|" + rooms, "textContent = \"true|");
        call(main, "ABACOM:CN:SP", "", "textContent = \"true\"");
    }

    @Test
    public void messageReachesTheOtherUsersPageAndHistory() throws Exception {
        // ub is set up first, and its status page starts listening before ua connects.
        ChatManager b = as(new ChatManager());
        initialize("ub");
        h.execute(status, "ABACOM:CN:ASL", "");

        ChatManager a = as(new ChatManager());
        initialize("ua");
        // r1 and ua match the room and user given to initialize; the message text appears in two
        // of the fields.
        h.execute(main, "ABACOM:CN:SM", "r1|ua|h|false|hello|t|hello");
        // No page of ub is attached to r1, so nothing acknowledges it: one unread.
        await("unread 1", () -> respond(status).contains("\"r1\":{\"unread\":\"1\""));

        // Swaps to ub to attach its exercise page to r1, then back to ua to send.
        as(b);
        h.execute(page, "ABACOM:CN:AL", "r1");
        as(a);
        h.execute(main, "ABACOM:CN:SM", "r1|ua|h|false|second|t|second");
        await("message", () -> js(page).contains("onchatmessage") && respond(page).contains("\"message\":\"second\""));
        // The attached page acknowledges what it got; the relay's answer clears the unread count.
        await("unread 0", () -> respond(status).contains("\"r1\":{\"unread\":\"0\""));

        as(b);
        // Waits for any answer text, then reads the decoded history.
        call(page, "ABACOM:CN:RH", "r1|-1", "textContent");
        String history = respond(page);
        assertTrue(history, history.contains("hello") && history.contains("second"));
        // r1.dat in ub's data folder must not contain hello as plain UTF-8 text.
        assertFalse(new String(Files.readAllBytes(new File(b.dataDir, "r1.dat").toPath()), "UTF-8").contains("hello"));

        // After UL the page gets no more messages, while the status page still follows the room.
        h.execute(page, "ABACOM:CN:UL", "");
        as(a);
        h.execute(main, "ABACOM:CN:SM", "r1|ua|h|false|third|t|third");
        await("unread 1 again", () -> respond(status).contains("\"r1\":{\"unread\":\"1\""));
        // Checked only after the unread count rose, so the third message has already passed
        // through.
        assertFalse(respond(page).contains("third"));
    }

    @Test
    public void statusReachesViewersWhenTheCacheLacksTheRoomsMessages() throws Exception {
        // This device's cache knows r1 up to seq 5 but holds none of its messages.
        File ack = FileUtils.resolvePath(h.controller.appConfig, "%APPDATA%/chat/uc/ack.dat");
        // Written before the manager for uc initializes, so its cache starts from this file.
        ack.getParentFile().mkdirs();
        // The file holds ACEng.EABM of the JSON, with r1 at seq 5, unread 0 and an empty status
        // list.
        Files.write(ack.toPath(), ACEng.EABM("{\"r1\":{\"seq\":\"5\",\"unread\":\"0\",\"msg-status-list\":{}}}".getBytes("UTF-8")));
        as(new ChatManager());
        initialize("uc");
        h.execute(page, "ABACOM:CN:AL", "r1");
        h.execute(status, "ABACOM:CN:ASL", "");
        // Any push (here the relay's answer to an ack) refreshes the status listeners.
        h.execute(main, "ABACOM:CN:SM", "r1|uc|h|true|1|1|ack");
        await("status", () -> js(status).contains("onchatstatus"));
    }

    @Test
    public void sendWithoutAReachableServerAnswersThroughTheErrorPath() throws Exception {
        as(new ChatManager());
        h.execute(main, "ABACOM:DN:SNEH", "");
        String rooms = TextCodec.encodeString("{\"r1\":\"\"}");
        // freePort() gives a port nobody listens on, yet IC still answers true; only the send
        // fails.
        call(main, "ABACOM:CN:IC", "ud|%APPDATA%|" + InetAddress.getLoopbackAddress().getHostAddress() + "|" + AppHarness.freePort() + "|||" + rooms, "textContent = \"true|");
        String js = h.execute(main, "ABACOM:CN:SM", "r1|ud|h|false|hi|t|hi");
        // This error comes straight back from execute, not later through the executor.
        assertTrue(js, js.contains("onnativeerror") && js.contains("Chat server is not reachable !"));
    }

    @Test
    public void malformedInitializeAnswersThroughTheErrorPath() {
        as(new ChatManager());
        h.execute(main, "ABACOM:DN:SNEH", "");
        // A single field with no bars is too little for IC.
        String js = h.execute(main, "ABACOM:CN:IC", "onlyauser");
        assertTrue(js, js.startsWith("window.onnativeerror('UnknownException'"));
    }
}
