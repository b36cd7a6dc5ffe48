/*
 * Runnable that reports a finished scan to CameraController.nativeScanningDoneCallBack in the
 * handler's WebView. It passes scan id, error and response as escaped single-quoted strings, and
 * does nothing when the page lacks that callback.
 */
package app.bridge;

public class ScanningDoneJob implements Runnable {
    public final AppCommands.QrResultHandler holder;
    public final String scanningId;
    public final String error;
    public final String respond;

    public ScanningDoneJob(AppCommands.QrResultHandler holder, String scanningId, String error, String respond) {
        this.holder = holder;
        this.scanningId = scanningId;
        this.error = error;
        this.respond = respond;
    }

    @Override
    public void run() {
        // Each value is escaped before replacement, so quotes inside it cannot end its literal.
        String js = "if (window.CameraController && window.CameraController.nativeScanningDoneCallBack) { CameraController.nativeScanningDoneCallBack('%scanningID%', '%error%', '%respond%'); }".replace("%scanningID%", jsEscape(this.scanningId)).replace("%error%", jsEscape(this.error)).replace("%respond%", jsEscape(this.respond));
        this.holder.webView.evaluateJavascript(js, null);
    }

    private static String jsEscape(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
