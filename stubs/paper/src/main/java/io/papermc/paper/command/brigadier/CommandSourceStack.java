// Stand-in for Paper's CommandSourceStack (Paper stand-in): who runs a Brigadier command.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

@FunctionalInterface
public interface CommandSourceStack {
    CommandSender getSender();
}
