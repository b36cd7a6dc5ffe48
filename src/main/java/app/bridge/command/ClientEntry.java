package app.bridge.command;

/**
 * Value type of the ClientRegistry map; has no fields or behavior.
 */
public class ClientEntry {
}
