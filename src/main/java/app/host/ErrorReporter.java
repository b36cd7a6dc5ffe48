/*
 * Turns a throwable into a user-visible error report, run as a Runnable. It prints the stack trace
 * to stderr and picks a message and an error type name from the exception's class. It then tries
 * the bridge's native callback on the given WebView, then window.onnativeerror on the controller's
 * secondary WebView, and falls back to the controller's native showError. Only MessageException
 * attaches a callback, which posts a ResetStateTask on the controller's handler.
 */
package app.host;

import android.webkit.WebView;

import app.bridge.MainController;
import app.bridge.ResetStateTask;
import app.bridge.command.CommandException;
import app.bridge.command.CommandFailedException;
import app.bridge.command.JsBridgeScript;
import app.bridge.command.MessageException;
import app.bridge.command.TextCodec;
import app.host.callback.VoidCallback;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports an error to the page through JavaScript, or shows it natively
 * when no page can take it.
 */
public class ErrorReporter implements Runnable
{
    public final Throwable error;
    public final AppHost viewHost;
    public final WebView webView;
    public final JsBridgeScript bridge;

    public ErrorReporter(final Throwable error, final AppHost viewHost, WebView webView, JsBridgeScript bridge)
    {
        this.error = error;
        this.viewHost = viewHost;
        this.webView = webView;
        this.bridge = bridge;
    }

    @Override
    public void run()
    {
        final StringWriter stringWriter = new StringWriter();
        this.error.printStackTrace(new PrintWriter(stringWriter));
        final String stackTrace = stringWriter.toString();
        // The cast runs before any check, so a viewHost that is not a MainController fails with
        // ClassCastException here.
        WebView localWebView = ((MainController)this.viewHost).secondaryWebView;
        VoidCallback voidCallback = null;
        String message;
        String onnativeErrorType;
        // Each known exception class maps to the type name later passed to window.onnativeerror;
        // for example, a CommandFailedException is reported as "DiskWriteFailException" with its
        // own message field.
        if (this.error instanceof CommandException)
        {
            message = ((CommandException)this.error).message;
            onnativeErrorType = "ConnectionFailException";
        }
        else if (this.error instanceof CommandFailedException) {
            message = ((CommandFailedException)this.error).message;
            onnativeErrorType = "DiskWriteFailException";
        }
        else if (this.error instanceof MessageException) {
            message = ((MessageException)this.error).message;
            // Set only for MessageException, and a non-null callback skips the bridge path, so the
            // reset can only be offered through the other routes.
            voidCallback = new VoidCallback() {
                @Override
                public void call() {
                    try
                    {
                        final MainController host = (MainController)ErrorReporter.this.viewHost;
                        host.handler.post(new ResetStateTask(host));
                    }
                    catch (Exception ex)
                    {
                        ((MainController)ErrorReporter.this.viewHost).showError(ex.toString(), null);
                    }
                }
            };
            onnativeErrorType = "InvalidUserTokenException";
        }
        else {
            // Other throwables use the localized message, or toString() when that is null.
            if (this.error.getLocalizedMessage() != null) {
                message = this.error.getLocalizedMessage();
            }
            else {
                message = this.error.toString();
            }
            onnativeErrorType = "UnknownException";
        }
        System.err.println(stackTrace);
        boolean notified = false;
        try
        {
            // The bridge path needs no pending callback, a WebView, a bridge and useNativeCallback
            // set; the script receives the message and an empty second argument.
            if (voidCallback == null && this.webView != null && this.bridge != null && this.bridge.useNativeCallback)
            {
                this.webView.evaluateJavascript(this.bridge.buildCallbackScript(message, ""), null);
                 notified = true;

            }
            else if (localWebView != null)
            {
                ((MainController)this.viewHost).secondaryWebView.evaluateJavascript("window.onnativeerror('" + onnativeErrorType + "', '" + TextCodec.escapeForJs(message) + "');", null);
                notified = true;
            }
        }
        catch (Throwable ex)
        {
            // A failing evaluateJavascript is only printed, so notified stays false and the native
            // fallback still runs.
            ex.printStackTrace();
        }
        // Reached when both JavaScript routes were skipped or threw; the MessageException
        // callback, if any, is handed to showError.
        if (!notified) {
            ((MainController)this.viewHost).showError(message, voidCallback);
        }
    }
}
