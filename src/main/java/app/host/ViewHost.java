package app.host;

/**
 * The controller as the views hold it (MainController is the one implementation).
 */
public interface ViewHost {
}
