// Stand-in for Bukkit's InventoryHolder (Paper stand-in): what owns a chest.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
