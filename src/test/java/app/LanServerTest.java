/*
 * Checks the ASN commands that run a local HTTP server and a UDP listener on behalf of the page.
 * The test makes real socket requests on a free port while the harness drives the main looper.
 * awaitScript polls the page's last evaluated script until the server's callback shows up, and the
 * test then answers the pending HTTP request with CASRB and checks what the client received. Each
 * test starts its server or listener before sending anything and stops it at the end.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.bridge.command.TextCodec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The pages' local HTTP server and UDP signals (AbacusServerNative, ASN). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LanServerTest {

    private AppHarness h;
    /**
     * The main WebView. Its Robolectric shadow records the last script that the server callbacks
     * evaluate.
     */
    private WebView page;

    @Before
    public void setUp() {
        h = AppHarness.start();
        page = h.mainWebView();
        h.execute("ABACOM:DN:SNEH", "");
    }

    /**
     * Returns the status code and body joined by a space, such as "200 world". For codes of 400
     * and above the body is read from the error stream, because getInputStream throws for those
     * codes. The 10 second read timeout limits how long a request the page never answers can
     * block.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(10000);
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return c.getResponseCode() + " " + out.toString("UTF-8");
    }

    /** Runs the main looper until the page's last script contains the text. */
    private String awaitScript(String text) throws Exception {
        // The main looper only runs when idle is called. 250 rounds of idle plus a 20 ms sleep
        // give the server thread about five seconds to post its script.
        for (int i = 0; i < 250; i++) {
            h.idle();
            String js = shadowOf(page).getLastEvaluatedJavascript();
            if (js != null && js.contains(text)) return js;
            Thread.sleep(20);
        }
        throw new AssertionError("no script with " + text + ": " + shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void servesRegisteredValueAndPageAnswersOtherPaths() throws Exception {
        int port = AppHarness.freePort();
        h.execute("ABACOM:ASN:SS", String.valueOf(port));
        assertTrue(h.execute("ABACOM:ASN:ISS", String.valueOf(port)).contains("textContent = \"true\""));
        // The fields are the port, 1, the path hello and the value world. The GET below then gets
        // world for /hello without any page callback.
        h.execute("ABACOM:ASN:RSA", port + "|1|hello|world");
        assertEquals("200 world", get("http://127.0.0.1:" + port + "/hello"));

        // Starting again on the running port rebinds it at once and keeps what was registered.
        for (int i = 0; i < 10; i++) {
            // Ten restarts in a row must never report an error. The GET after the loop shows the
            // hello value is still registered.
            String js = h.execute("ABACOM:ASN:SS", String.valueOf(port));
            assertTrue(js, !js.contains("onnativeerror"));
        }
        assertEquals("200 world", get("http://127.0.0.1:" + port + "/hello"));

        // The GET blocks until the page answers, so it runs on another thread while this thread
        // drives the looper. Exceptions are returned as the result string so a failing assertion
        // shows them.
        CompletableFuture<String> pending = CompletableFuture.supplyAsync(() -> {
            try {
                return get("http://127.0.0.1:" + port + "/ask?q=it%27s");
            } catch (Exception ex) {
                return ex.toString();
            }
        });
        // The callback carries the port and a quoted numeric request id. The id captured here is
        // what CASRB must send back to pick out this pending request.
        String js = awaitScript("nativeServerCallBack(" + port);
        Matcher m = Pattern.compile("nativeServerCallBack\\(" + port + ", \"(\\d+)\"\\)").matcher(js);
        assertTrue(js, m.find());
        // Values from the client stay values in the XML the page gets.
        String xml = TextCodec.decodeString(FilesTest.answer(js));
        // %27 in the query decodes to an apostrophe, which arrives as &#39; inside the
        // single-quoted value attribute.
        assertTrue(xml, xml.contains("<param key='q' value='it&#39;s'></param></parameters><uri>ask</uri>"));
        // The fields are the port, the request id, false for a normal answer, false, and then the
        // body sent to the client.
        h.execute("ABACOM:ASN:CASRB", port + "|" + m.group(1) + "|false|false|the answer");
        assertEquals("200 the answer", pending.get(10, TimeUnit.SECONDS));

        // An error answer (third field true) becomes a server error.
        pending = CompletableFuture.supplyAsync(() -> {
            try {
                return get("http://127.0.0.1:" + port + "/ask2");
            } catch (Exception ex) {
                return ex.toString();
            }
        });
        // The test expects this second request on the server to get id 2.
        awaitScript("nativeServerCallBack(" + port + ", \"2\")");
        h.execute("ABACOM:ASN:CASRB", port + "|2|true|false|refused");
        assertEquals("500 refused", pending.get(10, TimeUnit.SECONDS));

        // A running server cannot be removed; the page gets the error.
        js = h.execute("ABACOM:ASN:ROASA", String.valueOf(port));
        assertTrue(js, js.contains("onnativeerror") && js.contains("The server is started"));

        // After STS, ISS answering false confirms that the server is down.
        h.execute("ABACOM:ASN:STS", String.valueOf(port));
        assertTrue(h.execute("ABACOM:ASN:ISS", String.valueOf(port)).contains("textContent = \"false\""));
    }

    @Test
    public void datagramOnListeningPortReachesThePage() throws Exception {
        int port = AppHarness.freePort();
        assertTrue(h.execute("ABACOM:ASN:SLBS", String.valueOf(port)).contains("textContent = \"true\""));
        // The embedded quotes come back backslash-escaped inside the JavaScript string literal, as
        // the assertion below expects.
        byte[] data = "signal \"42\"".getBytes("UTF-8");
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
        String js = awaitScript("nativeListeningBroadcastCallBack(" + port + ")");
        assertTrue(js, js.contains("textContent = \"signal \\\"42\\\"\""));
        // Stops the listener so its socket does not outlive the test.
        h.execute("ABACOM:ASN:STLBS", String.valueOf(port));
    }
}
