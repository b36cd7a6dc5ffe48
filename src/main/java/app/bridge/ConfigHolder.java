package app.bridge;

import app.bridge.command.profile.KidProfile;
import app.bridge.command.profile.UserProfile;

/**
 * The signed-in user's data: the parsed profiles and the objects the pages stored, restored from
 * the saved session at start-up.
 */
public final class ConfigHolder {
    private static final ConfigHolder instance = new ConfigHolder();

    public UserProfile config = null;
    public KidProfile status = null;
    public Object statusObject = null;
    public Object configuration = null;

    public static ConfigHolder getInstance() {
        return instance;
    }
}
