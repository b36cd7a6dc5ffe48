/*
 * Checked exception carrying a public message field, which getMessage returns; the superclass
 * detail stays unset.
 */
package app.bridge.command;

public class CommandFailedException extends Exception {
    public final String message;
    public CommandFailedException(String message) {
        super();
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
