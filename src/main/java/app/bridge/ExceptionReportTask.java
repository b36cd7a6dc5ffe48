/*
 * Carries an exception so it can be posted as a Runnable; when run, it reports the error through
 * ErrorReporter against the controller's owner, with no WebView or script attached.
 */
package app.bridge;

import app.host.ErrorReporter;

/**
 * Reports an exception through the controller's owner.
 */
public final class ExceptionReportTask implements Runnable {

    public final MainController owner;
    public final Exception error;

    public ExceptionReportTask(MainController owner, Exception error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public final void run() {
        new ErrorReporter(error, owner.owner, null, null).run();
    }
}
