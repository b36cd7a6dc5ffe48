package app.bridge.command;

/**
 * An empty marker interface. The command tasks take CommandCallback instead.
 */
public interface Callback {
}
