package app.bridge;

import app.host.AppConfig;

import java.io.File;

/**
 * Start-up after the window dialog is ready: with the agreement accepted before (accepted.m under
 * the resource root) the resources are unpacked at once; otherwise the main web view shows the
 * agreement page, with the window dialog hidden, whose acceptance (LI:AA) writes accepted.m and
 * goes on the same way.
 */
public final class AgreementLoader implements Runnable {
    public final MainController owner;

    public AgreementLoader(MainController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            if (new File(AppConfig.rootPath, "accepted.m").exists()) {
                owner.handler.post(new TermsAcceptedTask(owner));
                return;
            }
            owner.closeHtmlWindow();
            owner.coreView.setVisibility(android.view.View.VISIBLE);
            owner.coreView.getMainView().getWebView().loadUrl("file:///android_asset/windowdialog/agreement.html");
        } catch (Exception ex) {
            owner.handler.post(new ExceptionReportTask(owner, ex));
        }
    }
}
