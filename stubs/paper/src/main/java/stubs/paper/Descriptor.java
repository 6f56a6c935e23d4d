// Paper stand-in host: a plugin's plugin.yml: name, version, main class, permission defaults.
package stubs.paper;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.util.*;

final class Descriptor implements PluginMeta {
    final String name, version, main, apiVersion;
    /** Permission to its default: "true", "false", "op" or "not op". */
    final Map<String, String> permissions = new HashMap<>();

    Descriptor(Map<?, ?> yml) {
        name = required(yml, "name");
        version = required(yml, "version");
        main = required(yml, "main");
        apiVersion = String.valueOf(yml.get("api-version"));
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((perm, spec) -> permissions.put(perm.toString(), String.valueOf(
                    spec instanceof Map<?, ?> m && m.get("default") != null ? m.get("default") : "op").toLowerCase().replace('_', ' ')));
        }
    }

    private static String required(Map<?, ?> yml, String key) {
        if (yml.get(key) == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        return yml.get(key).toString();
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
}
