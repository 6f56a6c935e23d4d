// Stand-in for Bukkit's Listener (Paper stand-in): marks a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
