package app.bridge.command.profile;

/**
 * The child profile that a page stores (Gson target).
 */
public class KidProfile {
}
