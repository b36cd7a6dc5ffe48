package app.bridge.command;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of ModuleConfig.json by name.
 */
public class ModuleConfig {

    public Map<String, ModuleEntry> entries;

    public ModuleConfig() {
        entries = new LinkedHashMap<String, ModuleEntry>(); // Maintains insertion order for stable iteration.
    }

}
