/*
 * Declares an empty interface with no methods in the command package.
 */
package app.bridge.command;

public interface CommandHook {
}
