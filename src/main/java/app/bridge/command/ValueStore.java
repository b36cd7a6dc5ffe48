package app.bridge.command;

/**
 * Reads a stored value for a page answer; a value never set reads as "".
 */
public final class ValueStore {

    private ValueStore() {
    }

    public static String read(String value) {
        return value == null ? "" : value;
    }
}
