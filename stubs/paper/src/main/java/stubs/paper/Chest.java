// Paper stand-in host: a chest inventory made by createInventory, with its title.
package stubs.paper;

import java.util.Arrays;
import org.bukkit.inventory.*;

public final class Chest implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;
    private volatile int version; // grows with every change, so a viewer can tell that the contents changed

    Chest(InventoryHolder holder, int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chest size must be 9, 18, ... 54: " + size);
        this.holder = holder;
        this.title = title;
        items = new ItemStack[size];
    }

    public String getTitle() { return title; }
    public int getVersion() { return version; }
    @Override public int getSize() { return items.length; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public synchronized ItemStack getItem(int index) { return items[index]; }

    @Override public synchronized void setItem(int index, ItemStack item) {
        items[index] = item;
        version++;
    }

    @Override public synchronized void clear() {
        Arrays.fill(items, null);
        version++;
    }
}
