// Stand-in for Bukkit's ItemStack (Paper stand-in): an item with its meta (name and lore).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    /** A copy; changes show only after setItemMeta. */
    public ItemMeta getItemMeta() { return meta.clone(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new ItemMeta() : itemMeta.clone();
        return true;
    }
}
