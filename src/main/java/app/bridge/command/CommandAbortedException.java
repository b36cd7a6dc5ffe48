/*
 * Checked exception with no fields or message of its own.
 */
package app.bridge.command;

public class CommandAbortedException extends Exception {
}
