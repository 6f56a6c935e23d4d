// Stand-in for Bukkit's FileConfiguration.
package org.bukkit.configuration.file;

import java.util.*;

public class FileConfiguration {
    private final Map<?, ?> root;
    private final FileConfiguration defaults;

    // host side: root is the parsed YAML; getStringList falls back to defaults (may be null)
    public FileConfiguration(Map<?, ?> root, FileConfiguration defaults) {
        this.root = root;
        this.defaults = defaults;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) node = node instanceof Map<?, ?> map ? map.get(key) : null;
        return node;
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map || v instanceof List ? def : v.toString();
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        Object v = get(path);
        List<String> out = new ArrayList<>();
        if ((v != null || defaults == null ? v : defaults.get(path)) instanceof List<?> list) {
            // Any entry that is not a map or list is kept through toString here, while Bukkit
            // keeps only strings and primitive wrappers.
            for (Object o : list) if (o != null && !(o instanceof Map) && !(o instanceof List)) out.add(o.toString());
        }
        return out;
    }
}
