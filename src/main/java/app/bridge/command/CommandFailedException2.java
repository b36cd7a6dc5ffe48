package app.bridge.command;

/**
 * Checked exception with no message or state of its own.
 */
public class CommandFailedException2 extends Exception {
}
