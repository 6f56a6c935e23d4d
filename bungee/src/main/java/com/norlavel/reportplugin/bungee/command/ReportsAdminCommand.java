/*
 * Implements /reports for staff, with list, view, claim and close subcommands. Argument parsing
 * and ID validation happen on the command thread. Each subcommand then does its ReportService
 * calls and message sending inside an async scheduler task, catching any exception to log it and
 * send a short red error. Most messages come from PluginConfig templates filled with {placeholder}
 * values. Claim and close re-read the report after changing it and push the fresh copy to the
 * Discord bot. Tab completion covers the subcommand names and the status filter of list.
 */
package com.norlavel.reportplugin.bungee.command;

import com.norlavel.reportplugin.bungee.config.PluginConfig;
import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.data.ReportStatus;
import com.norlavel.reportplugin.bungee.discord.DiscordBot;
import com.norlavel.reportplugin.bungee.service.ReportService;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;

public class ReportsAdminCommand extends Command implements TabExecutor {

    /**
     * Used both to compute the page count and as the fetch limit, so the two always agree.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Filed and resolved times are rendered in the proxy host's default time zone.
     */
    private static final DateTimeFormatter TIME_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final Plugin        plugin;
    private final ReportService reportService;
    private final PluginConfig  config;
    private final DiscordBot    discordBot;

    public ReportsAdminCommand(Plugin plugin,
                               ReportService reportService,
                               PluginConfig config,
                               DiscordBot discordBot) {
        // Command "reports" with permission "report.staff" and no aliases.
        super("reports", "report.staff");
        this.plugin        = plugin;
        this.reportService = reportService;
        this.config        = config;
        this.discordBot    = discordBot;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Senders without the permission get the configured no-permission text rather than a
        // hard-coded one.
        if (!sender.hasPermission("report.staff")) {
            sender.sendMessage(new TextComponent(config.getMessage("no-permission")));
            return;
        }

        if (args.length == 0) {
            sendUsage(sender);
            return;
        }

        // Subcommands match case-insensitively; anything unknown shows the usage list.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "list"  -> handleList(sender, args);
            case "view"  -> handleView(sender, args);
            case "claim" -> handleClaim(sender, args);
            case "close" -> handleClose(sender, args);
            default      -> sendUsage(sender);
        }
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(new TextComponent(ChatColor.GOLD + "--- Staff Reports Commands ---"));
        sender.sendMessage(new TextComponent(ChatColor.YELLOW + "/reports list [open|claimed|closed] [page]" + ChatColor.GRAY + " - List reports"));
        sender.sendMessage(new TextComponent(ChatColor.YELLOW + "/reports view <id>"                       + ChatColor.GRAY + " - View report details"));
        sender.sendMessage(new TextComponent(ChatColor.YELLOW + "/reports claim <id>"                      + ChatColor.GRAY + " - Claim a report"));
        sender.sendMessage(new TextComponent(ChatColor.YELLOW + "/reports close <id> [note]"               + ChatColor.GRAY + " - Close a report"));
    }

    /**
     * Accepted forms are "list", "list 2", "list open" and "list open 3". A second argument that
     * is not a status name is read as a page number. Non-numeric pages are ignored, leaving page
     * 1, and Math.max raises zero or negative pages to 1.
     */
    private void handleList(CommandSender sender, String[] args) {
        ReportStatus status = null;
        int page = 1;
        if (args.length > 1) {
            if (isStatusName(args[1])) {
                // isStatusName has already confirmed the text matches an enum name, so fromString
                // receives only valid names.
                status = ReportStatus.fromString(args[1]);
                if (args.length > 2) {
                    try { page = Math.max(1, Integer.parseInt(args[2])); } catch (NumberFormatException ignored) {}
                }
            } else {
                try { page = Math.max(1, Integer.parseInt(args[1])); } catch (NumberFormatException ignored) {}
            }
        }

        // Copies into effectively final locals so the async lambda can capture them.
        final ReportStatus finalStatus = status;
        final int finalPage = page;

        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            try {
                int total = reportService.countReports(finalStatus);
                // Example: 25 reports gives ceil(2.5) = 3 pages. 0 reports gives ceil(0) = 0,
                // raised to 1, so an empty list still shows page 1 of 1.
                int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
                // A page past the end shows the last page; asking for page 7 of 3 shows page 3.
                int safePage = Math.min(finalPage, totalPages);
                // Fetches with the clamped 1-based page number, not the one the sender typed.
                List<Report> reports = reportService.getReports(finalStatus, safePage, PAGE_SIZE);

                // A null status means no filter and is labelled "ALL" in the header and empty
                // message.
                String statusLabel = finalStatus != null ? finalStatus.name() : "ALL";
                sender.sendMessage(new TextComponent(config.getMessage("reports-list-header", Map.of(
                        "{status}",      statusLabel,
                        "{page}",        String.valueOf(safePage),
                        "{total_pages}", String.valueOf(totalPages)
                ))));

                // The header has already been sent, so an empty result shows the header followed
                // by the empty message.
                if (reports.isEmpty()) {
                    sender.sendMessage(new TextComponent(config.getMessage("reports-list-empty", "{status}", statusLabel)));
                    return;
                }
                for (Report r : reports) {
                    // Map.of rejects null values, so a report with a missing target, reporter or
                    // reason throws here and ends in the catch block's error message.
                    sender.sendMessage(new TextComponent(config.getMessage("reports-list-entry", Map.of(
                            "{id}",       String.valueOf(r.getId()),
                            "{target}",   r.getTargetName(),
                            "{reporter}", r.getReporterName(),
                            "{reason}",   r.getReason(),
                            "{status}",   r.getStatus().name()
                    ))));
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error listing reports", e);
                sender.sendMessage(new TextComponent(ChatColor.RED + "Error fetching reports."));
            }
        });
    }

    private void handleView(CommandSender sender, String[] args) {
        // The ID is parsed before scheduling, so bad input is answered without any async database
        // work.
        if (args.length < 2) {
            sender.sendMessage(new TextComponent(ChatColor.RED + "Usage: /reports view <id>"));
            return;
        }
        int id;
        try {
            id = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(new TextComponent(ChatColor.RED + "Invalid report ID."));
            return;
        }

        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            try {
                // A null result means no report with that ID, answered with the not-found
                // template.
                Report r = reportService.getReport(id);
                if (r == null) {
                    sender.sendMessage(new TextComponent(config.getMessage("reports-not-found", "{id}", String.valueOf(id))));
                    return;
                }

                sender.sendMessage(new TextComponent(config.getMessage("reports-view-header", "{id}", String.valueOf(r.getId()))));
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "Reporter: " + ChatColor.WHITE + r.getReporterName()));
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "Target:   " + ChatColor.WHITE + r.getTargetName()));
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "Reason:   " + ChatColor.WHITE + r.getReason()));
                // Missing details print as "N/A".
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "Details:  " + ChatColor.WHITE + (r.getDetails() != null ? r.getDetails() : "N/A")));
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "Status:   " + ChatColor.YELLOW + r.getStatus().name()));
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "Filed:    " + ChatColor.WHITE + TIME_FMT.format(r.getCreatedAt())));

                // Server and claimer lines appear only when set. The resolution block appears only
                // when resolvedBy is set; inside it a missing note shows "N/A" and the resolved
                // time is printed only if present.
                if (r.getOriginServer() != null)
                    sender.sendMessage(new TextComponent(ChatColor.GRAY + "Server:   " + ChatColor.WHITE + r.getOriginServer()));
                if (r.getClaimedBy()    != null)
                    sender.sendMessage(new TextComponent(ChatColor.GRAY + "Claimed by: " + ChatColor.WHITE + r.getClaimedBy()));
                if (r.getResolvedBy()   != null) {
                    sender.sendMessage(new TextComponent(ChatColor.GRAY + "Resolved by: " + ChatColor.WHITE + r.getResolvedBy()));
                    sender.sendMessage(new TextComponent(ChatColor.GRAY + "Note:     " + ChatColor.WHITE + (r.getResolutionNote() != null ? r.getResolutionNote() : "N/A")));
                    if (r.getResolvedAt() != null)
                        sender.sendMessage(new TextComponent(ChatColor.GRAY + "Resolved:  " + ChatColor.WHITE + TIME_FMT.format(r.getResolvedAt())));
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error viewing report #" + id, e);
                sender.sendMessage(new TextComponent(ChatColor.RED + "Error fetching report."));
            }
        });
    }

    private void handleClaim(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(new TextComponent(ChatColor.RED + "Usage: /reports claim <id>"));
            return;
        }
        int id;
        try {
            id = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(new TextComponent(ChatColor.RED + "Invalid report ID."));
            return;
        }
        // The sender's name is captured on the command thread and recorded as the claimer.
        String claimerName = sender.getName();

        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            try {
                // Returns null on success or a message key naming the failure.
                String error = reportService.claimReport(id, claimerName);
                // The report is re-read after the claim attempt. On failure, {claimer} then shows
                // whoever currently holds it, or "unknown" if the report is missing or unclaimed.
                Report report = reportService.getReport(id);
                if (error != null) {
                    Map<String, String> placeholders = Map.of(
                            "{id}",      String.valueOf(id),
                            "{claimer}", report != null && report.getClaimedBy() != null ? report.getClaimedBy() : "unknown"
                    );
                    sender.sendMessage(new TextComponent(config.getMessage(error, placeholders)));
                } else {
                    sender.sendMessage(new TextComponent(config.getMessage("reports-claim-success", "{id}", String.valueOf(id))));
                }

                // Sync with Discord
                if (error == null && discordBot != null && report != null) {
                    // Discord is updated only after a successful claim, using the re-read copy so
                    // the embed shows the new claimer.
                    discordBot.updateReportEmbed(report);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error claiming report #" + id, e);
                sender.sendMessage(new TextComponent(ChatColor.RED + "Error claiming report."));
            }
        });
    }

    private void handleClose(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(new TextComponent(ChatColor.RED + "Usage: /reports close <id> [note]"));
            return;
        }
        int id;
        try {
            id = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(new TextComponent(ChatColor.RED + "Invalid report ID."));
            return;
        }

        // Everything after the ID becomes the resolution note, joined with spaces; with no extra
        // words the note is null.
        String note         = args.length > 2
                ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                : null;
        String resolverName = sender.getName();

        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            try {
                // Same contract as claimReport: null on success, otherwise a message key. Error
                // messages get only the {id} placeholder.
                String error = reportService.closeReport(id, resolverName, note);
                Report report = reportService.getReport(id);
                if (error != null) {
                    sender.sendMessage(new TextComponent(config.getMessage(error, "{id}", String.valueOf(id))));
                } else {
                    sender.sendMessage(new TextComponent(config.getMessage("reports-close-success", "{id}", String.valueOf(id))));
                }

                // Sync with Discord
                if (error == null && discordBot != null && report != null) {
                    // Only a successful close updates the embed, using the freshly read report
                    // with its resolution fields.
                    discordBot.updateReportEmbed(report);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error closing report #" + id, e);
                sender.sendMessage(new TextComponent(ChatColor.RED + "Error closing report."));
            }
        });
    }

    /**
     * Case-insensitive match against the enum constant names; handleList uses it to decide between
     * a status filter and a page number.
     */
    private boolean isStatusName(String val) {
        for (ReportStatus s : ReportStatus.values()) {
            if (s.name().equalsIgnoreCase(val)) return true;
        }
        return false;
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            // Fixed subcommand names matched against the lowercased prefix.
            List<String> subs = List.of("list", "view", "claim", "close");
            List<String> matches = new ArrayList<>();
            for (String s : subs) {
                if (s.startsWith(prefix)) matches.add(s);
            }
            return matches;
        } else if (args.length == 2 && "list".equalsIgnoreCase(args[0])) {
            String prefix = args[1].toLowerCase();
            List<String> matches = new ArrayList<>();
            for (ReportStatus s : ReportStatus.values()) {
                if (s.name().toLowerCase().startsWith(prefix)) matches.add(s.name().toLowerCase());
            }
            return matches;
        }
        return Collections.emptyList();
    }
}
