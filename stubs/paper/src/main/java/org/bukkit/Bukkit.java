// Stand-in for Bukkit's static facade: forwards to the running server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.*;
import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() { }
    public static Server getServer() { return server; }
    /**
     * Replaces or clears the server at any time, while Bukkit's setServer throws once a server is
     * set.
     */
    public static void setServer(Server running) { server = running; } // host side
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
}
