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
    public final AppHost handler;
    public final WebView webView;
    public final String command;
    public final JsBridgeScript bridge;

    public JsCommandTask(AppHost handler, WebView webView, String command, JsBridgeScript script) {
        this.command = command;
        this.bridge = script;
        this.handler = handler;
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
                    task = ((MainController) handler).buildRunnableWithSuffix(
                        webView, bridge, TextCodec.encodeString((kid != null) ? new Gson().toJson(kid) : "{}"), ""
                    );
                    break;
                }

                case "GUD": {
                    Objects.requireNonNull(ConfigLoader.getInstance());
                    Object userInfo = ConfigHolder.getInstance().userInfo;
                    task = ((MainController) handler).buildRunnableWithSuffix(
                        webView, bridge, TextCodec.encodeString((userInfo != null) ? new Gson().toJson(userInfo) : "{}"), ""
                    );
                    break;
                }

                case "SUD":
                    task = ConfigLoader.getInstance().storeUserData(
                        handler, webView, bridge
                    );
                    break;

                case "GCLUID":
                    Objects.requireNonNull(ConfigLoader.getInstance());
                    task = ((MainController) handler).buildRunnableWithSuffix(
                        webView, bridge, "" + ((MainController) handler).appConfig.fetchClientId(), ""
                    );
                    break;

                case "SHS":
                    task = ConfigLoader.getInstance().storeKid(
                            handler, webView, bridge
                    );
                    break;

                case "CPZLV":
                    Objects.requireNonNull(ConfigLoader.getInstance());
                    task = new HideBlankPageTask(handler);
                    break;

                case "LE": {
                    Objects.requireNonNull(ConfigLoader.getInstance());
                    Objects.requireNonNull(ConfigHolder.getInstance());
                    // Log out: the user data, the selected kid and the user token are dropped.
                    ConfigHolder.getInstance().userInfo = null;
                    ConfigHolder.getInstance().kid = null;
                    ((MainController) handler).appConfig.setUserToken("");
                    task = AppCommands.saveSessionAndAnswer(handler, webView, bridge);
                    break;
                }

                case "SUID": {
                    Objects.requireNonNull(ConfigLoader.getInstance());
                    Objects.requireNonNull(ConfigHolder.getInstance());
                    // params: "<user UID>", read back by GCLUID
                    ((MainController) handler).appConfig.setClientId(Long.parseLong(bridge.params.split("\\|")[0].trim()));
                    task = ((MainController) handler).buildRunnableWithSuffix(webView, bridge, "true", "");
                    break;
                }

                default:
                    throw new Exception("No Suitable Commands is found !");
            }
        } catch (Throwable throwable) {
            task = new ErrorReporter(throwable, handler, webView, bridge);
        }

        ((MainController) handler).runOnUi(task);
    }
}
