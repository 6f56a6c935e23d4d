// Stand-in for Bukkit's HumanEntity (Paper stand-in): an entity that can have a chest open.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public interface HumanEntity extends CommandSender {
    void openInventory(Inventory inventory);
    void closeInventory();
}
