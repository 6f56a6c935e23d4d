/*
 * Builds the staff-only /reports command tree. The list, view, claim and close subcommands query
 * or change reports through ReportService on the async scheduler, then send output to the sender
 * on the global region scheduler. After a successful claim or close, the report is re-read and the
 * bot updates its Discord embed. The gui subcommand opens a ReportListGui straight away for
 * players when the GUI is enabled. Every handler that schedules work returns 1 once the work is
 * queued, not when it finishes.
 */
package com.norlavel.reportplugin.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.norlavel.reportplugin.config.PluginConfig;
import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.data.ReportStatus;
import com.norlavel.reportplugin.discord.DiscordBot;
import com.norlavel.reportplugin.gui.ReportListGui;
import com.norlavel.reportplugin.service.ReportService;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers the /reports staff command via Paper's Brigadier API.
 *
 * Subcommands:
 *   /reports list                      list all reports (page 1)
 *   /reports list <status>             list reports filtered by status (page 1)
 *   /reports list <status> <page>      list reports with pagination
 *   /reports view <id>                 view full details of a report
 *   /reports claim <id>                claim a report
 *   /reports close <id> [note]         close a report
 *   /reports gui [status]              open the in-game chest GUI
 */
public class ReportsAdminCommand {

    /**
     * Used both to work out the page count and as the query's page size, so the two always agree.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Binding the server's default zone lets the pattern format timestamps that carry no zone, so
     * times show in the server's local time.
     */
    private static final DateTimeFormatter TIME_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final JavaPlugin plugin;
    private final ReportService reportService;
    private final PluginConfig config;
    private final DiscordBot discordBot;

    public ReportsAdminCommand(JavaPlugin plugin, ReportService reportService,
                               PluginConfig config, DiscordBot discordBot) {
        this.plugin = plugin;
        this.reportService = reportService;
        this.config = config;
        this.discordBot = discordBot;
    }

    public LiteralArgumentBuilder<CommandSourceStack> buildCommand() {

        // Suggests lower-case enum names whose name starts with the typed text, ignoring case; an
        // empty input suggests every status.
        SuggestionProvider<CommandSourceStack> statusSuggestions = (ctx, builder) -> {
            String remaining = builder.getRemaining().toLowerCase();
            for (ReportStatus s : ReportStatus.values()) {
                if (s.name().toLowerCase().startsWith(remaining)) {
                    builder.suggest(s.name().toLowerCase());
                }
            }
            return builder.buildFuture();
        };

        // Status words are converted by ReportStatus.fromString before a handler runs. The
        // integer(1) bounds mean page and id are never below 1, so handlers need no check for zero
        // or negatives.
        return Commands.literal("reports")
                .requires(source -> source.getSender().hasPermission("report.staff"))

                // /reports list [status] [page]
                .then(Commands.literal("list")
                        .executes(ctx -> executeList(ctx, null, 1))
                        .then(Commands.argument("status", StringArgumentType.word())
                                .suggests(statusSuggestions)
                                .executes(ctx -> executeList(ctx,
                                        ReportStatus.fromString(StringArgumentType.getString(ctx, "status")), 1))
                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> executeList(ctx,
                                                ReportStatus.fromString(StringArgumentType.getString(ctx, "status")),
                                                IntegerArgumentType.getInteger(ctx, "page"))))))

                // /reports view <id>
                .then(Commands.literal("view")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> executeView(ctx))))

                // /reports claim <id>
                .then(Commands.literal("claim")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> executeClaim(ctx))))

                // /reports close <id> [note]
                .then(Commands.literal("close")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> executeClose(ctx, null))
                                .then(Commands.argument("note", StringArgumentType.greedyString())
                                        .executes(ctx -> executeClose(ctx, StringArgumentType.getString(ctx, "note"))))))

                // /reports gui [status]
                .then(Commands.literal("gui")
                        .executes(ctx -> executeGui(ctx, null))
                        .then(Commands.argument("status", StringArgumentType.word())
                                .suggests(statusSuggestions)
                                .executes(ctx -> executeGui(ctx,
                                        ReportStatus.fromString(StringArgumentType.getString(ctx, "status"))))));
    }

    // -------------------------------------------------------------------------
    // Subcommand implementations
    // -------------------------------------------------------------------------

    private int executeList(CommandContext<CommandSourceStack> ctx, ReportStatus status, int page) {
        // The sender is captured here so the async and main-thread tasks can reply to it later.
        CommandSender sender = ctx.getSource().getSender();
        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            try {
                int total = reportService.countReports(status);
                // The page count rounds up: 23 reports give ceil(2.3) = 3 pages. Zero reports give
                // 0 pages, which max lifts to 1, so the header never shows page 1 of 0.
                int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
                // A page past the end is clamped to the last one: page 5 with 3 pages fetches and
                // shows page 3.
                int safePage = Math.min(page, totalPages);
                List<Report> reports = reportService.getReports(status, safePage, PAGE_SIZE);

                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask -> {
                    // A null status means no filter and is shown as ALL.
                    String statusLabel = status != null ? status.name() : "ALL";
                    sender.sendMessage(config.getMessage("reports-list-header",
                            Map.of("{status}", statusLabel, "{page}", String.valueOf(safePage),
                                    "{total_pages}", String.valueOf(totalPages))));
                    // The header is sent even for an empty page, followed by the empty message
                    // instead of entries.
                    if (reports.isEmpty()) {
                        sender.sendMessage(config.getMessage("reports-list-empty", "{status}", statusLabel));
                        return;
                    }
                    for (Report r : reports) {
                        sender.sendMessage(config.getMessage("reports-list-entry", Map.of(
                                "{id}", String.valueOf(r.getId()),
                                "{target}", r.getTargetName(),
                                "{reporter}", r.getReporterName(),
                                "{reason}", r.getReason(),
                                "{status}", r.getStatus().name())));
                    }
                });
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error listing reports", e);
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask ->
                        sender.sendMessage("§cError fetching reports."));
            }
        });
        return 1;
    }

    private int executeView(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        // The id is read on the command thread, before scheduling, and reused in the reply and the
        // log.
        int id = IntegerArgumentType.getInteger(ctx, "id");

        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            try {
                Report r = reportService.getReport(id);
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask -> {
                    // A null report from the service means no report has that id.
                    if (r == null) {
                        sender.sendMessage(config.getMessage("reports-not-found", "{id}", String.valueOf(id)));
                        return;
                    }
                    sender.sendMessage(config.getMessage("reports-view-header", "{id}", String.valueOf(r.getId())));
                    sender.sendMessage("§7Reporter: §f" + r.getReporterName());
                    sender.sendMessage("§7Target:   §f" + r.getTargetName());
                    sender.sendMessage("§7Reason:   §f" + r.getReason());
                    // Details are optional and show as N/A when absent.
                    sender.sendMessage("§7Details:  §f" + (r.getDetails() != null ? r.getDetails() : "N/A"));
                    sender.sendMessage("§7Status:   §e" + r.getStatus().name());
                    sender.sendMessage("§7Filed:    §f" + TIME_FMT.format(r.getCreatedAt()));
                    // The claim line appears only once someone has claimed the report. The
                    // resolution block appears only when a resolver is set, and its timestamp only
                    // when it is present.
                    if (r.getClaimedBy() != null) {
                        sender.sendMessage("§7Claimed by: §f" + r.getClaimedBy());
                    }
                    if (r.getResolvedBy() != null) {
                        sender.sendMessage("§7Resolved by: §f" + r.getResolvedBy());
                        sender.sendMessage("§7Note:     §f" + (r.getResolutionNote() != null ? r.getResolutionNote() : "N/A"));
                        if (r.getResolvedAt() != null) {
                            sender.sendMessage("§7Resolved:  §f" + TIME_FMT.format(r.getResolvedAt()));
                        }
                    }
                });
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error viewing report #" + id, e);
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask ->
                        sender.sendMessage("§cError fetching report."));
            }
        });
        return 1;
    }

    private int executeClaim(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        int id = IntegerArgumentType.getInteger(ctx, "id");
        // The claim is recorded under the sender's name, so a console claim stores the console's
        // name.
        String claimerName = sender.getName();

        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            try {
                // The result is a message key on failure and null on success; it is passed
                // straight to config.getMessage as the reply.
                String error = reportService.claimReport(id, claimerName);
                // Re-fetch the report for the reply placeholders and the Discord embed update
                Report report = reportService.getReport(id);
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask -> {
                    if (error != null) {
                        Map<String, String> placeholders = Map.of(
                                "{id}", String.valueOf(id),
                                "{claimer}", (report != null && report.getClaimedBy() != null) ? report.getClaimedBy() : "unknown");
                        sender.sendMessage(config.getMessage(error, placeholders));
                    } else {
                        sender.sendMessage(config.getMessage("reports-claim-success", "{id}", String.valueOf(id)));
                    }
                });
                // Update the original Discord embed to reflect the new status
                if (error == null && discordBot != null && report != null) {
                    // This runs on the async thread after the reply is queued, and only when the
                    // claim succeeded and the report could be re-read.
                    discordBot.updateReportEmbed(report);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error claiming report #" + id, e);
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask ->
                        sender.sendMessage("§cError claiming report."));
            }
        });
        return 1;
    }

    private int executeClose(CommandContext<CommandSourceStack> ctx, String note) {
        CommandSender sender = ctx.getSource().getSender();
        int id = IntegerArgumentType.getInteger(ctx, "id");
        // The sender's name is recorded as the resolver, the same way claims record the claimer.
        String resolverName = sender.getName();

        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            try {
                // The note is null when omitted; otherwise the greedy argument keeps the rest of
                // the line, spaces included.
                String error = reportService.closeReport(id, resolverName, note);
                // Re-fetch the report for the Discord embed update
                Report report = reportService.getReport(id);
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask -> {
                    if (error != null) {
                        // Failure keys here get only {id}, unlike the claim path, which also fills
                        // {claimer}.
                        sender.sendMessage(config.getMessage(error, "{id}", String.valueOf(id)));
                    } else {
                        sender.sendMessage(config.getMessage("reports-close-success", "{id}", String.valueOf(id)));
                    }
                });
                // Update the original Discord embed to reflect the closed status
                if (error == null && discordBot != null && report != null) {
                    // The bot updates the embed with the freshly read closed state, only after a
                    // successful close.
                    discordBot.updateReportEmbed(report);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error closing report #" + id, e);
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask ->
                        sender.sendMessage("§cError closing report."));
            }
        });
        return 1;
    }

    // -------------------------------------------------------------------------
    // GUI subcommand
    // -------------------------------------------------------------------------

    private int executeGui(CommandContext<CommandSourceStack> ctx, ReportStatus filter) {
        CommandSender sender = ctx.getSource().getSender();

        // The chest GUI needs a Player to open an inventory for, so the console is refused.
        if (!(sender instanceof Player player)) {
            sender.sendPlainMessage("The GUI can only be opened by players.");
            return 0;
        }
        // This matches the flag under which ReportPlugin registers GuiListener, so no chest opens
        // without its click handler.
        if (!config.isGuiEnabled()) {
            player.sendMessage("§cThe in-game GUI is disabled in config (gui.enabled: false).");
            return 0;
        }

        // A null filter lists all statuses. The GUI is built and opened directly on the command's
        // thread, unlike the other subcommands.
        ReportListGui gui = new ReportListGui(
                player, filter, plugin, reportService, config, discordBot);
        gui.open();
        return 1;
    }
}
