package app.bridge;

/**
 * Unpacks the packaged resources once the agreement is accepted; the progress goes to the window
 * dialog.
 */
public final class TermsAcceptedTask implements Runnable {
    public final MainController owner;

    public TermsAcceptedTask(MainController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.new UnzipTask(new WindowProgressListener(owner)).executeOnExecutor(owner.appConfig.cachedExecutor);
    }
}
