package app.bridge;

/**
 * The signed-in user's data: the user information and the child profile that the pages stored,
 * restored from the saved session at start-up.
 */
public final class ConfigHolder {
    private static final ConfigHolder instance = new ConfigHolder();

    public Object kid = null;
    public Object userInfo = null;

    public static ConfigHolder getInstance() {
        return instance;
    }
}
