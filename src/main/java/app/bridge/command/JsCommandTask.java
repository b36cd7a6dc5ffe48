/*
 * Runs one short command from the page and turns it into a Runnable that answers the page, relying
 * on the host being a MainController. Each case reads or changes the shared UserDataHolder and the
 * host's appConfig, or takes a ready task from UserDataStore. An unknown command or any Throwable
 * becomes an ErrorReporter, so a task is always assigned, and it is always posted through runOnUi.
 */
package app.bridge.command;

import android.webkit.WebView;

import com.google.gson.Gson;

import app.bridge.AppCommands;
import app.bridge.UserDataHolder;
import app.bridge.UserDataStore;
import app.bridge.HideBlankPageTask;
import app.bridge.MainController;
import app.host.AppHost;
import app.host.ErrorReporter;

import java.util.Objects;

public class JsCommandTask implements Runnable {
    public final AppHost host;
    public final WebView webView;
    public final String command;
    public final JsBridgeScript script;

    public JsCommandTask(AppHost host, WebView webView, String command, JsBridgeScript script) {
        this.command = command;
        this.script = script;
        this.host = host;
        this.webView = webView;
    }

    @Override
    public void run() {
        Runnable task;
        try {
            // The switch needs a non-null command; a null one throws inside the try and is
            // reported like an unknown command.
            switch (this.command) {
                case "GSK": {
                    // Only checks that the store singleton exists; a null one throws and is
                    // answered by the ErrorReporter.
                    Objects.requireNonNull(UserDataStore.getInstance());
                    Object kid = UserDataHolder.getInstance().kid;
                    // Answers with the encoded JSON of the current kid, or an encoded empty object
                    // when none is set.
                    task = ((MainController) host).buildRunnableWithSuffix(
                        webView, script, TextCodec.encodeString((kid != null) ? new Gson().toJson(kid) : "{}"), ""
                    );
                    break;
                }

                case "GUD": {
                    Objects.requireNonNull(UserDataStore.getInstance());
                    Object userInfo = UserDataHolder.getInstance().userInfo;
                    task = ((MainController) host).buildRunnableWithSuffix(
                        webView, script, TextCodec.encodeString((userInfo != null) ? new Gson().toJson(userInfo) : "{}"), ""
                    );
                    break;
                }

                // The Runnable to post comes from the store itself.
                case "SUD":
                    task = UserDataStore.getInstance().storeUserData(
                        host, webView, script
                    );
                    break;

                case "GCLUID":
                    Objects.requireNonNull(UserDataStore.getInstance());
                    // The client id becomes text by string concatenation before it is sent.
                    task = ((MainController) host).buildRunnableWithSuffix(
                        webView, script, "" + ((MainController) host).appConfig.fetchClientId(), ""
                    );
                    break;

                case "SHS":
                    task = UserDataStore.getInstance().storeKid(
                            host, webView, script
                    );
                    break;

                case "CPZLV":
                    Objects.requireNonNull(UserDataStore.getInstance());
                    // No callback is built here, because HideBlankPageTask receives only the host.
                    task = new HideBlankPageTask(host);
                    break;

                case "LE": {
                    Objects.requireNonNull(UserDataStore.getInstance());
                    Objects.requireNonNull(UserDataHolder.getInstance());
                    // Log out: the user data, the selected kid and the user token are dropped.
                    UserDataHolder.getInstance().userInfo = null;
                    UserDataHolder.getInstance().kid = null;
                    ((MainController) host).appConfig.setUserToken("");
                    task = AppCommands.saveSessionAndAnswer(host, webView, script);
                    break;
                }

                case "SUID": {
                    Objects.requireNonNull(UserDataStore.getInstance());
                    Objects.requireNonNull(UserDataHolder.getInstance());
                    // params: "<user UID>", read back by GCLUID
                    ((MainController) host).appConfig.setClientId(Long.parseLong(script.params.split("\\|")[0].trim()));
                    task = ((MainController) host).buildRunnableWithSuffix(webView, script, "true", "");
                    break;
                }

                default:
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable throwable) {
            // Any failure, including the unknown-command exception, is answered with an error
            // report instead of leaving this thread.
            task = new ErrorReporter(throwable, host, webView, script);
        }

        ((MainController) host).runOnUi(task);
    }
}
