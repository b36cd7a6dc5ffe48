/*
 * Runnable that hands a scan id and QR text to the page's CameraController.nativeScanningCallBack,
 * if defined, by evaluating script in the handler's WebView.
 */
package app.bridge;

public class ScanningCallbackJob implements Runnable {
    public final AppCommands.QrResultHandler holder;
    public final String scanningId;
    public final String qrString;

    public ScanningCallbackJob(AppCommands.QrResultHandler holder, String scanningId, String qrString) {
        this.holder = holder;
        this.scanningId = scanningId;
        this.qrString = qrString;
    }

    @Override
    public void run() {
        // Both values are escaped before substitution, so quotes inside them cannot end the
        // single-quoted literals.
        String js = "if (window.CameraController  && window.CameraController.nativeScanningCallBack) { CameraController.nativeScanningCallBack('%scanningID%', '%qrString%'); }"
                .replace("%scanningID%", jsEscape(this.scanningId))
                .replace("%qrString%", jsEscape(this.qrString));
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
