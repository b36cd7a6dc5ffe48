package app.bridge.command.profile;

/**
 * The user information that a page stores (Gson target).
 */
public class UserProfile {
}
