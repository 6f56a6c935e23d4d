package com.norlavel.reportplugin.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryHolder;

/** Cancels clicks in the plugin's chests, so no item can be taken, and hands the clicked slot to the GUI. */
public class GuiListener implements Listener {

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (holder instanceof ReasonSelectGui gui) {
            event.setCancelled(true);
            gui.handleClick(event.getRawSlot());
        } else if (holder instanceof ReportListGui gui) {
            event.setCancelled(true);
            gui.handleClick(event.getRawSlot());
        }
    }
}
