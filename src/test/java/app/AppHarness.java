package app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import app.bridge.ChatManager;
import app.bridge.MainController;
import app.host.AppConfig;

import com.google.gson.Gson;

import hk.com.torvoria.android.isolution.AndroidISol;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.IdentityHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app from AndroidISol under Robolectric and plays the pages' part: it sends the JSON a
 * page would send to the abacusCommand object a WebView holds and reads the JavaScript the app
 * evaluated in answer. Robolectric's WebView runs no JavaScript.
 */
public final class AppHarness {
    public final AndroidISol activity;
    public final MainController controller;

    private AppHarness(AndroidISol activity) {
        this.activity = activity;
        this.controller = activity.activityView.controller;
    }

    /** Builds the activity with its permissions granted and sends the window dialog's IND. */
    public static AppHarness launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        AppHarness h = new AppHarness(Robolectric.buildActivity(AndroidISol.class).setup().get());
        h.idle();
        h.execute(h.controller.htmlWindow.webView, "ABACOM:x:IND", "");
        return h;
    }

    /** launch, then accepts the agreement if it is shown. */
    public static AppHarness start() {
        AppHarness h = launch();
        if (!h.indexLoaded()) {
            // The agreement page's answer.
            h.execute("ABACOM:LI:AA", "true");
        }
        if (!h.indexLoaded()) {
            throw new AssertionError("start-up did not reach index.html; main view: "
                    + shadowOf(h.mainWebView()).getLastLoadedUrl() + ", window dialog: "
                    + shadowOf(h.controller.htmlWindow.webView).getLastEvaluatedJavascript());
        }
        return h;
    }

    /** A port that no socket on this machine holds now. */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the backend stand-in (stubs/backend) serving folder on port; returns once it takes connections. */
    public static Process startBackend(File folder, int port) throws Exception {
        Process backend = new ProcessBuilder("java", "stubs/backend/BackendServer.java", folder.getPath(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File(folder.getPath() + ".log")).start();
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return backend;
            } catch (IOException ex) {
                if (i > 300) throw new AssertionError("the backend stand-in did not start", ex);
                Thread.sleep(100);
            }
        }
    }

    /** Points the config's <domain> at port on this machine and reads the config again, as start-up does. */
    public void pointDomainAt(int port) throws Exception {
        File xml = new File(AppConfig.rootPath, "initAba.xml");
        String config = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        Files.write(xml.toPath(), config.replaceAll("<domain>.*</domain>", "<domain>127.0.0.1:" + port + "</domain>").getBytes(StandardCharsets.UTF_8));
        controller.appConfig.loadConfiguration();
    }

    public WebView mainWebView() {
        return controller.coreView.getMainView().getWebView();
    }

    private boolean indexLoaded() {
        String url = shadowOf(mainWebView()).getLastLoadedUrl();
        return url != null && url.endsWith("/index.html");
    }

    /** Sends a page's command to wv's abacusCommand; returns the last JavaScript then evaluated in wv, or null. */
    public String execute(WebView wv, String command, String nativeRequest) {
        Map<String, String> json = new LinkedHashMap<>();
        json.put("command", command);
        json.put("callerID", "cb");
        json.put("nativeRequest", nativeRequest);
        json.put("returnError", "false");
        Object bridge = shadowOf(wv).getJavascriptInterface("abacusCommand");
        if (bridge == null) {
            throw new AssertionError("no abacusCommand on this WebView");
        }
        ReflectionHelpers.setField(shadowOf(wv), "lastEvaluatedJavascript", null);
        try {
            bridge.getClass().getMethod("execute", String.class).invoke(bridge, new Gson().toJson(json));
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        idle();
        return shadowOf(wv).getLastEvaluatedJavascript();
    }

    /** The same through the main web view. */
    public String execute(String command, String nativeRequest) {
        return execute(mainWebView(), command, nativeRequest);
    }

    /** Runs the main looper and waits for the app's executors until all stay quiet for a while (at most 20 s). */
    public void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        long tasks = -1;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            main.idleFor(Duration.ofMillis(50));
            Executor[] executors = {controller.appConfig.cachedExecutor, controller.appConfig.workerExecutor,
                    ChatManager.getInstance().executor, AsyncTask.THREAD_POOL_EXECUTOR};
            boolean busy = !main.isIdle();
            long count = 0;
            for (Executor executor : executors) {
                busy |= busy(executor);
                count += executor instanceof ThreadPoolExecutor ? ((ThreadPoolExecutor) executor).getTaskCount() : 0;
            }
            busy |= count != tasks;
            tasks = count;
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private final Map<Executor, Future<?>> probes = new IdentityHashMap<>();
    private final Map<Executor, Long> probeTimes = new IdentityHashMap<>();

    /** A pool is busy while it has completed fewer tasks than it was given; another executor is busy while an empty task sent to it waits (up to 2 s). */
    private boolean busy(Executor executor) {
        if (executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            return pool.getCompletedTaskCount() < pool.getTaskCount();
        }
        Future<?> probe = probes.get(executor);
        if (probe != null && !probe.isDone()) {
            return System.currentTimeMillis() - probeTimes.get(executor) < 2000;
        }
        probes.put(executor, ((ExecutorService) executor).submit(() -> { }));
        probeTimes.put(executor, System.currentTimeMillis());
        return false;
    }
}
