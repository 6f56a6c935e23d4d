/*
 * Shows staff a six-row chest of reports filtered by status, and turns a click on an entry into a
 * claim or a close. open() fetches one page from ReportService on an async task, then fills the
 * inventory on the global region scheduler. It keeps the fetched list in reports, so slot i maps
 * to element i. handleClick reads that list on the calling thread and runs the status change and a
 * re-read of the report asynchronously. It then messages the viewer on the global scheduler,
 * pushes the updated report to the Discord bot when one is set, and calls open() again so the
 * chest shows fresh data.
 */
package com.norlavel.reportplugin.gui;

import com.norlavel.reportplugin.config.PluginConfig;
import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.data.ReportStatus;
import com.norlavel.reportplugin.discord.DiscordBot;
import com.norlavel.reportplugin.service.ReportService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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

/**
 * Staff chest listing the newest reports of one status (or all). Clicking an OPEN report claims it and
 * clicking a CLAIMED one closes it, as /reports claim and /reports close do.
 */
public class ReportListGui implements InventoryHolder {

    /**
     * Six rows of nine, 54 slots. It is also the page size passed to getReports, so a single page
     * never has more entries than the chest has slots.
     */
    private static final int INVENTORY_SIZE = 6 * 9;

    private final Inventory inventory;
    private final Player viewer;
    private final ReportStatus filter;
    private final JavaPlugin plugin;
    private final ReportService reportService;
    private final PluginConfig config;
    private final DiscordBot discordBot;

    /** The reports shown, slot by slot; only read and replaced on the main thread. */
    private List<Report> reports = new ArrayList<>();

    public ReportListGui(Player viewer, ReportStatus filter, JavaPlugin plugin, ReportService reportService,
                         PluginConfig config, DiscordBot discordBot) {
        this.viewer = viewer;
        this.filter = filter;
        this.plugin = plugin;
        this.reportService = reportService;
        this.config = config;
        this.discordBot = discordBot;
        // The inventory's holder is this object, so code that is given the inventory can get back
        // to this GUI through getHolder(). A null filter gives the title suffix ALL.
        this.inventory = Bukkit.createInventory(this, INVENTORY_SIZE,
                ChatColor.DARK_GRAY + "Reports: " + (filter != null ? filter.name() : "ALL"));
    }

    /** Loads the reports off the main thread, then shows them to the viewer. */
    public void open() {
        // The database read runs off the main thread. Inventory and player calls are deferred to
        // the global region scheduler, and reports is replaced there too, so it is only touched on
        // that thread.
        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            try {
                List<Report> loaded = reportService.getReports(filter, 1, INVENTORY_SIZE);
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask -> {
                    reports = loaded;
                    // Clearing first matters when the new list is shorter than the old one. For
                    // example, after claiming the only report in an OPEN chest the reload returns
                    // zero reports, and slot 0 must end up empty rather than keep the stale wool.
                    inventory.clear();
                    for (int i = 0; i < loaded.size(); i++) inventory.setItem(i, makeReportItem(loaded.get(i)));
                    // Reopening the same Inventory object is what refreshes the viewer's open
                    // chest after a click.
                    viewer.openInventory(inventory);
                });
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error loading reports for the GUI", e);
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask ->
                        viewer.sendMessage("§cError fetching reports."));
            }
        });
    }

    /** Called by the shared GUI listener when a slot is clicked. */
    public void handleClick(int slot) {
        // Clicks on slots past the end of the list, such as empty slots or the player's own
        // inventory, are ignored.
        if (slot < 0 || slot >= reports.size()) return;
        Report clicked = reports.get(slot);
        // CLOSED entries have no action. Their lore says Closed.
        if (clicked.getStatus() == ReportStatus.CLOSED) return;
        // The id, the chosen action and the staff name are captured here, on the clicking thread,
        // before the async task starts. The action comes from the snapshot status and not from the
        // database. If someone else claimed the report meanwhile, claimReport refuses it and
        // returns its own message key.
        int id = clicked.getId();
        boolean claim = clicked.getStatus() == ReportStatus.OPEN;
        String staffName = viewer.getName();

        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            try {
                String error = claim
                        ? reportService.claimReport(id, staffName)
                        : reportService.closeReport(id, staffName, null);
                // The report is re-read after the change. It supplies the embed data for Discord
                // and, on refusal, the current claimer's name for the error message.
                Report report = reportService.getReport(id);
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask -> {
                    if (error == null) {
                        viewer.sendMessage(config.getMessage(claim ? "reports-claim-success" : "reports-close-success",
                                "{id}", String.valueOf(id)));
                    } else {
                        // Error keys come from ReportService, for example reports-claim-already.
                        // {claimer} falls back to unknown when the report is gone or unclaimed.
                        viewer.sendMessage(config.getMessage(error, Map.of(
                                "{id}", String.valueOf(id),
                                "{claimer}", (report != null && report.getClaimedBy() != null) ? report.getClaimedBy() : "unknown")));
                    }
                });
                // Discord is updated only after a successful change, and only when a bot is
                // configured.
                if (error == null && discordBot != null && report != null) {
                    discordBot.updateReportEmbed(report);
                }
                // Reloads and reopens the chest so the clicked entry shows its new state or drops
                // out of a filtered view. open() schedules its own async task, so calling it from
                // here is fine.
                open();
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error updating report #" + id + " from the GUI", e);
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask ->
                        viewer.sendMessage("§cError updating report."));
            }
        });
    }

    /**
     * Builds one chest entry. Wool colour and the last lore line follow the status: red OPEN,
     * orange CLAIMED, lime CLOSED. The display name is "#id target".
     */
    private ItemStack makeReportItem(Report report) {
        Material material = switch (report.getStatus()) {
            case OPEN -> Material.RED_WOOL;
            case CLAIMED -> Material.ORANGE_WOOL;
            case CLOSED -> Material.LIME_WOOL;
        };
        String action = switch (report.getStatus()) {
            case OPEN -> "Click to claim";
            case CLAIMED -> "Click to close";
            case CLOSED -> "Closed";
        };
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Without item meta the wool is returned with no name or lore.
        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW + "#" + report.getId() + " " + ChatColor.WHITE + report.getTargetName());
            meta.setLore(List.of(
                    ChatColor.GRAY + "Reporter: " + ChatColor.WHITE + report.getReporterName(),
                    ChatColor.GRAY + "Reason: " + ChatColor.WHITE + report.getReason(),
                    ChatColor.GRAY + "Status: " + ChatColor.YELLOW + report.getStatus().name(),
                    ChatColor.DARK_GRAY + action));
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
