// Stand-in for Paper's ScheduledTask (Paper stand-in): a task handed to a scheduler.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

@FunctionalInterface
public interface ScheduledTask {
    Plugin getOwningPlugin();
}
