/*
 * Runs one audio command from the page, accepting long and short names for the recording commands,
 * and maps it to a Runnable posted on the UI thread. Recording and header trimming tasks come from
 * the AudioBridge singleton, while playback control answers the page at once with "true". Failures
 * become an ErrorReporter, and a null task is never posted.
 */
package app.bridge.command;

import android.webkit.WebView;

import app.bridge.AudioBridge;
import app.bridge.MainController;
import app.host.AppHost;
import app.host.ErrorReporter;

public class RecordingCommandTask implements Runnable {
    public final AppHost host;
    public final WebView webView;
    public final String command;
    public final JsBridgeScript bridge;

    public RecordingCommandTask(AppHost host, WebView webView, String command, JsBridgeScript script) {
        this.command = command;
        this.bridge = script;
        this.host = host;
        this.webView = webView;
    }

    @Override
    public void run() {
        Runnable task = null;
        try {
            switch (this.command) {
                case "prepareSound":
                case "PS": {
                    // Stops any playback and points the shared AudioBridge at this host and web
                    // view before confirming.
                    AudioBridge audio = AudioBridge.getInstance();
                    audio.stopPlayback(true);
                    audio.host = host;
                    audio.webView = webView;
                    task = ((MainController) host).buildRunnableWithSuffix(webView, bridge, "true", "");
                    break;
                }

                case "startRecording":
                case "SR":
                    task = AudioBridge.getInstance().startRecording(host, webView, bridge);
                    break;

                case "stopRecording":
                case "STR":
                    task = AudioBridge.getInstance().stopRecording(host, webView, bridge);
                    break;

                case "CPF":
                    task = AudioBridge.getInstance().trimWavHeader(host, webView, bridge);
                    break;

                // play (path|stayOpen) and pause or stop what plays
                case "PAS":
                    // Uses the same stopPlayback(true) call as prepareSound, then confirms.
                    AudioBridge.getInstance().stopPlayback(true);
                    task = ((MainController) host).buildRunnableWithSuffix(webView, bridge, "true", "");
                    break;

                case "PYS": {
                    // A missing second part, or any text other than "true" ignoring case, gives
                    // false.
                    final String[] params = bridge.params.split("\\|");
                    final Runnable done = ((MainController) host).buildRunnableWithSuffix(webView, bridge, "true", "");
                    // Playback starts only when the task runs on the UI thread, and the page is
                    // told "true" right after playAudio returns.
                    task = new Runnable() {
                        @Override
                        public void run() {
                            ((MainController) host).playAudio(params[0], params.length > 1 && Boolean.parseBoolean(params[1]));
                            done.run();
                        }
                    };
                    break;
                }

                case "SS":
                    // Unlike PAS, this passes false to stopPlayback.
                    AudioBridge.getInstance().stopPlayback(false);
                    task = ((MainController) host).buildRunnableWithSuffix(webView, bridge, "true", "");
                    break;

                default:
                    throw new Exception("No Suitable Commands is found !");

            }
        } catch (Throwable throwable) {
            task = new ErrorReporter(throwable, host, webView, bridge);
        }

        if (task != null) {
            ((MainController) host).runOnUi(task);
        }
    }
}
