package app.bridge.command;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds client entries by string key in a public map.
 */
public class ClientRegistry {

    public Map<String, ClientEntry> entries;

    public ClientRegistry() {
        entries = new LinkedHashMap<String, ClientEntry>(); // Maintains insertion order for stable iteration.
    }

}
