package app.bridge.command;

/**
 * An empty marker interface. The command tasks take JsBridgeScript instead.
 */
public interface Callback {
}
