/*
 * Builds a plain-text ACTION_SEND intent carrying the subject and text. It starts the intent
 * through a chooser titled with the subject, so the user picks the receiving app each time.
 */
package app.bridge;

import android.content.Intent;
import android.webkit.WebView;

import app.bridge.command.JsBridgeScript;
import app.host.AppHost;

/**
 * Offers a subject and a text (a link) to the apps that share text.
 */
public class ShareTextTask extends UiCommandTask {

    public final String subject;
    public final String text;

    public ShareTextTask(AppHost host, String subject, String text, JsBridgeScript script, WebView webView) {
        super(host, script, webView);
        this.subject = subject;
        this.text = text;
    }

    @Override
    protected void work() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The text/plain type limits the chooser to apps that accept shared text.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The subject is also read by apps that use a subject line, such as mail.
        intent.putExtra(Intent.EXTRA_TEXT, text);
        ((MainController) host).activity.startActivity(Intent.createChooser(intent, subject));
    }
}
