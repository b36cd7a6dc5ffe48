/*
 * Checked exception whose getMessage returns the text given to its constructor, kept in its own
 * field.
 */
package app.bridge.command;

public class MessageException extends Exception {
    public final String message;

    public MessageException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
