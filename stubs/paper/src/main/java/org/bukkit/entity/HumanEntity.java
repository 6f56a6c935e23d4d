// Stand-in for Bukkit's HumanEntity.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public interface HumanEntity extends CommandSender {
    /**
     * Returns nothing here, while Bukkit's openInventory returns the opened InventoryView.
     */
    void openInventory(Inventory inventory);
    void closeInventory();
}
