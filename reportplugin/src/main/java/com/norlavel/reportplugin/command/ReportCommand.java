/*
 * Builds the /report command tree and carries out its two forms for players. The one-argument form
 * validates the target and opens a ReasonSelectGui for choosing a reason. The form with a reason
 * validates the target the same way, then files the report through ReportService on an async
 * thread. The outcome is sent to the reporter and online staff on the global region scheduler.
 * New, non-duplicate reports are also pushed to the Discord bot and the cross-server messenger.
 */
package com.norlavel.reportplugin.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.norlavel.reportplugin.config.PluginConfig;
import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.discord.DiscordBot;
import com.norlavel.reportplugin.gui.ReasonSelectGui;
import com.norlavel.reportplugin.network.CrossServerMessenger;
import com.norlavel.reportplugin.service.ReportService;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers the /report command via Paper's Brigadier API.
 *
 * With GUI enabled:   /report <player>                          -> opens reason-selector chest
 *                     /report <player> "<reason>" [details]     -> direct text report
 *
 * With GUI disabled:  /report <player> "<reason>" [details]
 */
public class ReportCommand {

    private final JavaPlugin plugin;
    private final ReportService reportService;
    private final PluginConfig config;
    private final DiscordBot discordBot;
    /**
     * Null when cross-server sharing is disabled; it is checked before every broadcast and passed
     * as-is to the GUI.
     */
    private final CrossServerMessenger messenger;

    public ReportCommand(JavaPlugin plugin, ReportService reportService, PluginConfig config,
                         DiscordBot discordBot, CrossServerMessenger messenger) {
        this.plugin = plugin;
        this.reportService = reportService;
        this.config = config;
        this.discordBot = discordBot;
        this.messenger = messenger;
    }

    @SuppressWarnings("UnstableApiUsage")
    public LiteralArgumentBuilder<CommandSourceStack> buildCommand() {

        // Reasons are suggested in double quotes because the reason argument is a Brigadier quoted
        // string, so a multi-word reason parses as one argument. Typed text matches with or
        // without its opening quote.
        SuggestionProvider<CommandSourceStack> reasonSuggestions = (ctx, builder) -> {
            // Matches against both the bare and the quoted form, so typing h or "h both suggest a
            // reason named Hacking as "Hacking".
            String remaining = builder.getRemaining().toLowerCase();
            for (String reason : config.getReasons()) {
                String quoted = "\"" + reason + "\"";
                if (reason.toLowerCase().startsWith(remaining) || quoted.toLowerCase().startsWith(remaining) || remaining.isEmpty()) {
                    builder.suggest(quoted);
                }
            }
            return builder.buildFuture();
        };

        SuggestionProvider<CommandSourceStack> playerSuggestions = (ctx, builder) -> {
            // Only online players are suggested, but offline names that have played before are
            // still accepted by the handlers.
            String remaining = builder.getRemaining().toLowerCase();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(remaining)) {
                    builder.suggest(p.getName());
                }
            }
            return builder.buildFuture();
        };

        // requires() hides the whole tree, including suggestions, from senders without
        // report.report.
        return Commands.literal("report")
                .requires(source -> source.getSender().hasPermission("report.report"))

                // /report <player>  — open GUI (only when GUI enabled)
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(playerSuggestions)
                        .executes(ctx -> executeOpenGui(ctx))

                        // /report <player> <reason> [details]  — text command (still works with GUI on)
                        .then(Commands.argument("reason", StringArgumentType.string())
                                .suggests(reasonSuggestions)
                                .executes(ctx -> execute(ctx, null))

                                .then(Commands.argument("details", StringArgumentType.greedyString())
                                        .executes(ctx -> execute(ctx, StringArgumentType.getString(ctx, "details"))))
                        )
                );
    }

    // -------------------------------------------------------------------------
    // GUI open
    // -------------------------------------------------------------------------

    private int executeOpenGui(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();

        if (!(sender instanceof Player reporter)) {
            sender.sendPlainMessage("This command can only be used by players.");
            return 0;
        }

        // If GUI is disabled, treat as missing args
        if (!config.isGuiEnabled()) {
            // With the GUI off, a player argument alone is an incomplete command, so only usage is
            // shown.
            reporter.sendMessage("§cUsage: /report <player> <reason>");
            return 0;
        }

        String targetName = StringArgumentType.getString(ctx, "player");

        Player onlineTarget = Bukkit.getPlayerExact(targetName);
        // getOfflinePlayer is used as a fallback; hasPlayedBefore below rejects names that have
        // never joined when no exact online match exists.
        OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);

        if (onlineTarget == null && !offlineTarget.hasPlayedBefore()) {
            reporter.sendMessage(config.getMessage("report-not-found"));
            return 0;
        }

        // The online player wins when present, so the UUID and name come from the live session
        // rather than the offline record.
        UUID targetUuid = onlineTarget != null ? onlineTarget.getUniqueId() : offlineTarget.getUniqueId();
        String resolvedName = onlineTarget != null ? onlineTarget.getName() : offlineTarget.getName();

        if (targetUuid.equals(reporter.getUniqueId())) {
            reporter.sendMessage(config.getMessage("report-self"));
            return 0;
        }

        // Immunity is checked only for an online target, because hasPermission is called on the
        // live Player.
        if (onlineTarget != null && onlineTarget.hasPermission("report.immune")) {
            reporter.sendMessage(config.getMessage("report-immune"));
            return 0;
        }

        // onlineTarget may be null here for an offline target; the resolved UUID and name are
        // passed separately.
        ReasonSelectGui gui = new ReasonSelectGui(
                reporter, onlineTarget, targetUuid, resolvedName,
                plugin, reportService, config, discordBot, messenger);
        gui.open();
        return 1;
    }

    // -------------------------------------------------------------------------
    // Text command execution
    // -------------------------------------------------------------------------

    private int execute(CommandContext<CommandSourceStack> ctx, String details) {
        CommandSender sender = ctx.getSource().getSender();

        if (!(sender instanceof Player reporter)) {
            sender.sendPlainMessage("This command can only be used by players.");
            return 0;
        }

        // The reason is free text; the configured reasons only feed suggestions and are not
        // enforced here.
        String targetName = StringArgumentType.getString(ctx, "player");
        String reason = StringArgumentType.getString(ctx, "reason");

        Player onlineTarget = Bukkit.getPlayerExact(targetName);
        OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);

        if (onlineTarget == null && !offlineTarget.hasPlayedBefore()) {
            reporter.sendMessage(config.getMessage("report-not-found"));
            return 0;
        }

        UUID targetUuid = onlineTarget != null ? onlineTarget.getUniqueId() : offlineTarget.getUniqueId();
        String resolvedTargetName = onlineTarget != null ? onlineTarget.getName() : offlineTarget.getName();

        if (onlineTarget != null && onlineTarget.hasPermission("report.immune")) {
            reporter.sendMessage(config.getMessage("report-immune"));
            return 0;
        }

        // Filing runs off the main thread because it goes through the repository. The command
        // returns 1 before the report is stored.
        Bukkit.getAsyncScheduler().runNow(plugin, scheduledTask -> {
            try {
                ReportService.FileResult result = reportService.fileReport(
                        reporter.getUniqueId(), reporter.getName(),
                        targetUuid, resolvedTargetName,
                        reason, details);

                // Player messaging is sent back to the global region scheduler, after the async
                // work has produced the result.
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask -> {
                    if (result.success()) {
                        // A duplicate still counts as success and only swaps the reporter's
                        // message key. The staff notification below is sent in both cases.
                        if ("report-duplicate".equals(result.messageKey())) {
                            reporter.sendMessage(config.getMessage("report-duplicate", result.placeholders()));
                        } else {
                            reporter.sendMessage(config.getMessage("report-success", result.placeholders()));
                        }
                        Report report = result.report();
                        String staffMsg = config.getMessage("staff-notification", Map.of(
                                "{reporter}", reporter.getName(),
                                "{target}", resolvedTargetName,
                                "{reason}", reason,
                                "{id}", String.valueOf(report.getId())));
                        for (Player staff : Bukkit.getOnlinePlayers()) {
                            // Staff who file a report themselves are not sent their own
                            // notification.
                            if (staff.hasPermission("report.staff") && !staff.equals(reporter)) {
                                staff.sendMessage(staffMsg);
                            }
                        }
                    } else {
                        reporter.sendMessage(config.getMessage(result.messageKey(), result.placeholders()));
                    }
                });

                // This runs on the async thread, and duplicates are excluded so Discord and other
                // servers see each report only once.
                if (result.success() && result.report() != null && !"report-duplicate".equals(result.messageKey())) {
                    if (discordBot != null) {
                        discordBot.sendReportEmbed(result.report());
                    }
                    if (messenger != null) {
                        messenger.broadcast(result.report());
                    }
                }
            } catch (Exception e) {
                // Any failure, from the service or scheduling, is logged and answered with a
                // generic message on the main scheduler.
                plugin.getLogger().log(Level.SEVERE, "Error filing report", e);
                Bukkit.getGlobalRegionScheduler().run(plugin, mainTask -> {
                    reporter.sendMessage("§cAn error occurred while filing your report. Please try again later.");
                });
            }
        });

        return 1;
    }
}
