package app.bridge;

/**
 * The native side of the page commands that the command tasks route here. Each command method
 * runs on the task's thread and returns the Runnable that answers the page on the UI thread.
 */
public class AppCommands {

    private static AppCommands instance;

    public static synchronized AppCommands getInstance() {
        if (instance == null) {
            instance = new AppCommands();
        }
        return instance;
    }

    // ---- window dialogs

    // ---- files, storage and settings

    // ---- views, tokens and modules

    // ---- QR scanner

    // ---- server requests, downloads, uploads and zip

    // ---- YP pages
}
