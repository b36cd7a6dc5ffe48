package app.bridge.command;

/**
 * One module of ModuleConfig.json; has no fields or behavior.
 */
public class ModuleEntry {
}
