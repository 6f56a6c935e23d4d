// Stand-in for Bukkit's Plugin (Paper stand-in): what the server knows of a plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();
    Logger getLogger();
}
