package app.host;

import app.bridge.command.ResultListener;

/**
 * Holds the activity. StartupCallback installs it as the controller's result listener when the
 * dialog reports ready.
 */
public class ResultHandler implements ResultListener {
    public final MainActivity activity;

    public ResultHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
