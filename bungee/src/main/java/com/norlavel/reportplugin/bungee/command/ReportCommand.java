/*
 * Implements /report (alias /rep) for players. It validates arguments on the calling thread and
 * resolves the target to an online player's UUID, or to a UUID derived from the typed name when
 * nobody by that name is online. It rejects immune and self targets, then files the report through
 * ReportService on an async task. On success the reporter is told, other online staff are
 * messaged, a notify packet is forwarded to every backend over the BungeeCord channel, and a
 * Discord embed is posted unless the service flagged a duplicate. Tab completion offers online
 * player names, then configured reasons.
 */
package com.norlavel.reportplugin.bungee.command;

import com.norlavel.reportplugin.bungee.config.PluginConfig;
import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.bungee.discord.DiscordBot;
import com.norlavel.reportplugin.bungee.network.ReportMessageListener;
import com.norlavel.reportplugin.bungee.network.ReportPacket;
import com.norlavel.reportplugin.bungee.service.ReportService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;

public class ReportCommand extends Command implements TabExecutor {

    /**
     * Same value as the channel the main plugin registers.
     */
    private static final String BC_CHANNEL = "BungeeCord";

    private final Plugin        plugin;
    private final ReportService reportService;
    private final PluginConfig  config;
    private final DiscordBot    discordBot;

    public ReportCommand(Plugin plugin,
                         ReportService reportService,
                         PluginConfig config,
                         DiscordBot discordBot) {
        // Name "report", permission "report.report", alias "rep".
        super("report", "report.report", "rep");
        this.plugin        = plugin;
        this.reportService = reportService;
        this.config        = config;
        this.discordBot    = discordBot;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Console and other non-player senders are refused because the report needs a reporter
        // UUID and server.
        if (!(sender instanceof ProxiedPlayer reporter)) {
            sender.sendMessage(new TextComponent(ChatColor.RED + "This command can only be used by players."));
            return;
        }

        if (args.length < 2) {
            reporter.sendMessage(new TextComponent(ChatColor.RED + "Usage: /report <player> <reason> [details...]"));
            return;
        }

        String targetName  = args[0];
        String reason      = args[1];
        // Everything after the reason is joined with single spaces, so "/report Steve hacking fly
        // speed" gives reason "hacking" and details "fly speed". Details stay null when only two
        // arguments are given.
        String details     = args.length > 2
                ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                : null;

        ProxiedPlayer targetPlayer = ProxyServer.getInstance().getPlayer(targetName);
        UUID targetUuid;
        String resolvedTargetName;
        if (targetPlayer != null) {
            targetUuid    = targetPlayer.getUniqueId();
            resolvedTargetName = targetPlayer.getName();
            // Immunity can only be checked for online targets; reports against offline names skip
            // this check.
            if (targetPlayer.hasPermission("report.immune")) {
                reporter.sendMessage(new TextComponent(config.getMessage("report-immune")));
                return;
            }
        } else {
            // For offline targets the name is stored exactly as typed. Lowercasing before hashing
            // makes "Steve" and "steve" map to the same UUID.
            resolvedTargetName = targetName;
            // Create a deterministic UUID for offline players so we don't prevent reports of offline players 
            targetUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + targetName.toLowerCase()).getBytes());
        }

        // Prevent self-reporting immediately
        if (reporter.getUniqueId().equals(targetUuid) || reporter.getName().equalsIgnoreCase(resolvedTargetName)) {
            // The name comparison also covers a typed name that resolved to the offline-derived
            // UUID rather than the reporter's real one.
            reporter.sendMessage(new TextComponent(config.getMessage("report-self")));
            return;
        }

        // Falls back to "proxy" when the reporter is not currently attached to a backend server.
        String originServer = reporter.getServer() != null && reporter.getServer().getInfo() != null
                ? reporter.getServer().getInfo().getName()
                : "proxy";

        // Database access runs asynchronously
        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            // Any exception from filing or notifying is logged, and the reporter gets a generic
            // error instead of a silent failure.
            try {
                ReportService.FileResult result = reportService.fileReport(
                        reporter.getUniqueId(), reporter.getName(),
                        targetUuid, resolvedTargetName,
                        reason, details, originServer
                );

                // A duplicate still counts as success. The reporter gets the duplicate message,
                // and staff and backends are still notified, but the Discord embed is skipped.
                if (result.success()) {
                    if ("report-duplicate".equals(result.messageKey())) {
                        reporter.sendMessage(new TextComponent(config.getMessage("report-duplicate", result.placeholders())));
                    } else {
                        reporter.sendMessage(new TextComponent(config.getMessage("report-success", result.placeholders())));
                    }

                    Report report = result.report();

                    // Notify online staff across proxy
                    String staffMsg = config.getMessage("staff-notification", Map.of(
                            "{reporter}", reporter.getName(),
                            "{target}",   resolvedTargetName,
                            "{reason}",   reason,
                            "{id}",       String.valueOf(report.getId()),
                            "{server}",   originServer
                    ));
                    // The reporter is excluded, so a staff member filing a report sees only the
                    // success or duplicate message, not the staff notification too.
                    for (ProxiedPlayer staff : ProxyServer.getInstance().getPlayers()) {
                        if (staff.hasPermission("report.staff") && !staff.equals(reporter)) {
                            staff.sendMessage(new TextComponent(staffMsg));
                        }
                    }

                    // Cross-server notification
                    broadcastNotifyToBackends(report);

                    // Discord embed
                    if (discordBot != null && !"report-duplicate".equals(result.messageKey())) {
                        // Only newly filed reports get an embed; duplicates are filtered out by
                        // message key.
                        discordBot.sendReportEmbed(report);
                    }
                } else {
                    // On failure the service's own message key and placeholders are shown verbatim
                    // through the config templates.
                    reporter.sendMessage(new TextComponent(config.getMessage(result.messageKey(), result.placeholders())));
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error filing report via proxy command", e);
                reporter.sendMessage(new TextComponent(ChatColor.RED + "An error occurred while filing your report. Please try again later."));
            }
        });
    }

    /**
     * Builds a BungeeCord "Forward" message: the word "Forward", the target "ALL", the notify
     * subchannel name, a two-byte length, then the serialized report. Receivers must read the
     * fields in this order. Failures are only logged because the report is already stored.
     */
    private void broadcastNotifyToBackends(Report report) {
        try {
            byte[] reportPayload = ReportPacket.serialize(report);
            ByteArrayOutputStream msgBuf = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(msgBuf)) {
                out.writeUTF("Forward");
                out.writeUTF("ALL");
                out.writeUTF(ReportMessageListener.NOTIFY_SUBCHANNEL);
                out.writeShort(reportPayload.length);
                out.write(reportPayload);
            }
            // The message is built once, and the same bytes are sent to each server known to the
            // proxy.
            byte[] message = msgBuf.toByteArray();
            for (ServerInfo server : ProxyServer.getInstance().getServers().values()) {
                server.sendData(BC_CHANNEL, message);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[ReportPlugin] Failed to send staff notify packet to backends", e);
        }
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // Matching is case-insensitive on the prefix, but suggestions keep the player's real name
        // casing.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            List<String> matches = new ArrayList<>();
            for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
                if (p.getName().toLowerCase().startsWith(prefix)) {
                    matches.add(p.getName());
                }
            }
            return matches;
        } else if (args.length == 2) {
            String prefix = args[1].toLowerCase();
            List<String> matches = new ArrayList<>();
            // Reasons are suggested from config, but the command itself accepts any single word as
            // a reason.
            for (String r : config.getReasons()) {
                if (r.toLowerCase().startsWith(prefix)) {
                    matches.add(r);
                }
            }
            return matches;
        }
        // From the third argument on the text is free-form details, so nothing is suggested.
        return Collections.emptyList();
    }
}
