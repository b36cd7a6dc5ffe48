package app.bridge;

/**
 * The signed-in user's data: the user information and the child profile that the pages stored,
 * restored from the saved session at start-up.
 */
public final class UserDataHolder {
    private static final UserDataHolder instance = new UserDataHolder();

    public Object kid = null;
    public Object userInfo = null;

    public static UserDataHolder getInstance() {
        return instance;
    }
}
