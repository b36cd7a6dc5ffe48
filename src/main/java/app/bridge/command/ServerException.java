/*
 * Checked exception whose getMessage returns its own stored message field.
 */
package app.bridge.command;

public class ServerException extends Exception {
    public final String message;

    public ServerException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
