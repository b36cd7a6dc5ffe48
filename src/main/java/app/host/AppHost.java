package app.host;

/**
 * The controller as the command tasks hold it (MainController is the one implementation).
 */
public interface AppHost extends ViewHost {
}
