// Stand-in for Bukkit's Inventory.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    void clear();
    InventoryHolder getHolder();
}
