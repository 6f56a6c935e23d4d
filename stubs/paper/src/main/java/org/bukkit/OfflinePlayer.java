// Stand-in for Bukkit's OfflinePlayer (Paper stand-in): a player known by name, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean hasPlayedBefore();
}
