// Stand-in for Bukkit's Inventory (Paper stand-in): the slots of a chest.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    void clear();
    InventoryHolder getHolder();
}
