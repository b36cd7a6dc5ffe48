package app.bridge;

import android.content.Intent;
import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.host.AppHost;
import app.host.ErrorReporter;

/**
 * Offers a subject and a text (a link) to the apps that share text.
 */
public class ShareTextTask implements Runnable {

    public final AppHost host;
    public final String subject;
    public final String text;
    public final JsBridgeScript script;
    public final WebView webView;

    public ShareTextTask(AppHost host, String subject, String text, JsBridgeScript script, WebView webView) {
        this.host = host;
        this.subject = subject;
        this.text = text;
        this.script = script;
        this.webView = webView;
    }

    @Override
    public void run() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            ((MainController) host).activity.startActivity(Intent.createChooser(intent, subject));
            webView.evaluateJavascript(script.buildCallbackScript("", "true"), null);
        } catch (Exception e) {
            new ErrorReporter(e, host, webView, script).run();
        }
    }
}
