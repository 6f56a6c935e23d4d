// Stand-in for Bukkit's FileConfiguration (Paper stand-in): a YAML file's values by dotted path, with defaults.
package org.bukkit.configuration.file;

import java.util.*;

public class FileConfiguration {
    private final Map<?, ?> root;
    private final FileConfiguration defaults;

    /** Host side: root is the parsed YAML document; defaults may be null. */
    public FileConfiguration(Map<?, ?> root, FileConfiguration defaults) {
        this.root = root == null ? Map.of() : root;
        this.defaults = defaults;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    private Object orDefault(String path) {
        Object v = get(path);
        return v != null || defaults == null ? v : defaults.get(path);
    }

    public String getString(String path) {
        Object v = orDefault(path);
        return v == null || v instanceof Map || v instanceof List ? null : v.toString();
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map || v instanceof List ? def : v.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (orDefault(path) instanceof List<?> list) {
            for (Object o : list) if (o != null && !(o instanceof Map) && !(o instanceof List)) out.add(o.toString());
        }
        return out;
    }
}
