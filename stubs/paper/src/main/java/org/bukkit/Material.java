// Stand-in for Bukkit's Material: the item types the plugin's chests use.
package org.bukkit;

public enum Material { PAPER, RED_WOOL, ORANGE_WOOL, LIME_WOOL, BLACK_STAINED_GLASS_PANE }
