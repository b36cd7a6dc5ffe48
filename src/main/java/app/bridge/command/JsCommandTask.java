package app.bridge.command;

import android.webkit.WebView;

import com.google.gson.Gson;

import app.bridge.AppCommands;
import app.bridge.ConfigHolder;
import app.bridge.ConfigLoader;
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
            switch (this.command) {
                case "GSK": {
                    Objects.requireNonNull(ConfigLoader.getInstance());
                    Object kid = ConfigHolder.getInstance().kid;
                    task = ((MainController) host).buildRunnableWithSuffix(
                        webView, script, TextCodec.encodeString((kid != null) ? new Gson().toJson(kid) : "{}"), ""
                    );
                    break;
                }

                case "GUD": {
                    Objects.requireNonNull(ConfigLoader.getInstance());
                    Object userInfo = ConfigHolder.getInstance().userInfo;
                    task = ((MainController) host).buildRunnableWithSuffix(
                        webView, script, TextCodec.encodeString((userInfo != null) ? new Gson().toJson(userInfo) : "{}"), ""
                    );
                    break;
                }

                case "SUD":
                    task = ConfigLoader.getInstance().storeUserData(
                        host, webView, script
                    );
                    break;

                case "GCLUID":
                    Objects.requireNonNull(ConfigLoader.getInstance());
                    task = ((MainController) host).buildRunnableWithSuffix(
                        webView, script, "" + ((MainController) host).appConfig.fetchClientId(), ""
                    );
                    break;

                case "SHS":
                    task = ConfigLoader.getInstance().storeKid(
                            host, webView, script
                    );
                    break;

                case "CPZLV":
                    Objects.requireNonNull(ConfigLoader.getInstance());
                    task = new HideBlankPageTask(host);
                    break;

                case "LE": {
                    Objects.requireNonNull(ConfigLoader.getInstance());
                    Objects.requireNonNull(ConfigHolder.getInstance());
                    // Log out: the user data, the selected kid and the user token are dropped.
                    ConfigHolder.getInstance().userInfo = null;
                    ConfigHolder.getInstance().kid = null;
                    ((MainController) host).appConfig.setUserToken("");
                    task = AppCommands.saveSessionAndAnswer(host, webView, script);
                    break;
                }

                case "SUID": {
                    Objects.requireNonNull(ConfigLoader.getInstance());
                    Objects.requireNonNull(ConfigHolder.getInstance());
                    // params: "<user UID>", read back by GCLUID
                    ((MainController) host).appConfig.setClientId(Long.parseLong(script.params.split("\\|")[0].trim()));
                    task = ((MainController) host).buildRunnableWithSuffix(webView, script, "true", "");
                    break;
                }

                default:
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable throwable) {
            task = new ErrorReporter(throwable, host, webView, script);
        }

        ((MainController) host).runOnUi(task);
    }
}
