/*
 * Shows a reporting player a chest menu of the configured report reasons about one target, and
 * files a report when a reason is clicked. The constructor fills the menu once: every slot gets a
 * filler pane, then reason i goes into slot i, which lets handleClick turn a slot number straight
 * into a reason. The instance is its own inventory holder, so code holding the inventory can reach
 * this object through getHolder. Filing and the Discord and cross-server broadcasts run on an
 * async task, while chat messages go through the global region scheduler.
 */
package com.norlavel.reportplugin.gui;

import com.norlavel.reportplugin.config.PluginConfig;
import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.discord.DiscordBot;
import com.norlavel.reportplugin.network.CrossServerMessenger;
import com.norlavel.reportplugin.service.ReportService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class ReasonSelectGui implements InventoryHolder {

    private static final int MAX_ROWS = 3;
    /**
     * Three rows of nine give 27 slots; reasons past the 27th are never shown or selectable.
     */
    private static final int INVENTORY_SIZE = MAX_ROWS * 9;

    private final Inventory inventory;
    private final Player reporter;
    private final Player targetOnline;
    private final UUID targetUuid;
    private final String targetName;
    private final JavaPlugin plugin;
    private final ReportService reportService;
    private final PluginConfig config;
    private final DiscordBot discordBot;
    private final CrossServerMessenger messenger;

    private final List<String> reasons;

    public ReasonSelectGui(Player reporter, Player targetOnline, UUID targetUuid, String targetName,
                           JavaPlugin plugin, ReportService reportService, PluginConfig config,
                           DiscordBot discordBot, CrossServerMessenger messenger) {
        this.reporter = reporter;
        this.targetOnline = targetOnline;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.plugin = plugin;
        this.reportService = reportService;
        this.config = config;
        this.discordBot = discordBot;
        this.messenger = messenger;
        // The same list drives both populate and handleClick, which keeps slot i and reason i
        // aligned.
        this.reasons = config.getReasons();

        // {player} in the configured title is replaced by the target's name, then & colour codes
        // are translated into chat colours.
        String title = ChatColor.translateAlternateColorCodes('&',
                config.getGuiReasonTitle().replace("{player}", targetName));
        this.inventory = Bukkit.createInventory(this, INVENTORY_SIZE, title);
        populate();
    }

    /** Opens this GUI to the reporting player. */
    public void open() {
        reporter.openInventory(inventory);
    }

    /** Called by the shared GUI listener when a reason slot is clicked. */
    public void handleClick(int slot) {
        // Slots beyond the reason count hold filler panes and are ignored, e.g. with 5 reasons a
        // click on slot 7 does nothing. Negative slot numbers are ignored as well.
        if (slot < 0 || slot >= reasons.size()) return;
        String reason = reasons.get(slot);
        // The menu closes synchronously first; filing then continues off the calling thread.
        reporter.closeInventory();
        fileReport(reason);
    }

    private void populate() {
        ItemStack bg = makeItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        // Every slot is filled first so that unused slots show a pane; the reason loop then
        // overwrites the leading slots.
        for (int i = 0; i < INVENTORY_SIZE; i++) inventory.setItem(i, bg);

        for (int i = 0; i < Math.min(reasons.size(), INVENTORY_SIZE); i++) {
            inventory.setItem(i, makeReasonItem(reasons.get(i)));
        }
    }

    private ItemStack makeReasonItem(String reason) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta may return null, in which case the item is returned as plain, unnamed paper.
        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW + "" + ChatColor.BOLD + reason);
            meta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Click to file a report",
                    ChatColor.DARK_GRAY + "against " + ChatColor.WHITE + targetName
            ));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack makeItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    private void fileReport(String reason) {
        // File the report off the main thread
        Bukkit.getAsyncScheduler().runNow(plugin, scheduledTask -> {
            try {
                // Details are always passed as null, because this menu collects only a reason.
                var result = reportService.fileReport(
                        reporter.getUniqueId(), reporter.getName(),
                        targetUuid, targetName, reason, null);

                // Send player and staff messages on the global region scheduler
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask -> {
                    if (result.success()) {
                        // A duplicate still counts as success: the reporter gets the duplicate
                        // message instead of the success message, and staff are still notified.
                        if ("report-duplicate".equals(result.messageKey())) {
                            reporter.sendMessage(config.getMessage("report-duplicate", result.placeholders()));
                        } else {
                            reporter.sendMessage(config.getMessage("report-success", result.placeholders()));
                        }
                        Report report = result.report();
                        String staffMsg = config.getMessage("staff-notification", Map.of(
                                "{reporter}", reporter.getName(),
                                "{target}", targetName,
                                "{reason}", reason,
                                "{id}", String.valueOf(report.getId())
                        ));
                        // Staff means online players with report.staff, except the reporter, so a
                        // staff member who files a report is not notified of their own report.
                        for (Player staff : Bukkit.getOnlinePlayers()) {
                            if (staff.hasPermission("report.staff") && !staff.equals(reporter)) {
                                staff.sendMessage(staffMsg);
                            }
                        }
                    } else {
                        reporter.sendMessage(config.getMessage(result.messageKey(), result.placeholders()));
                    }
                });

                // Discord and cross-server broadcasts stay on the async thread
                if (result.success() && result.report() != null && !"report-duplicate".equals(result.messageKey())) {
                    if (discordBot != null) discordBot.sendReportEmbed(result.report());
                    if (messenger != null) messenger.broadcast(result.report());
                }

            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error filing report via GUI", e);
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask ->
                        reporter.sendMessage("§cAn error occurred while filing your report. Please try again.")
                );
            }
        });
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
