/*
 * Receives report packets that backend servers forward through the proxy's "BungeeCord"
 * plugin-message channel, stores new reports and sends out notifications about them.
 * onPluginMessage unwraps the Forward frame and passes the payload to an async task. That task
 * first looks the report up by id, otherwise checks for a recent duplicate, and then either
 * creates the report or merges it into the duplicate. Reports that are newly created, or already
 * known by id, go to the optional Discord bot, to staff in chat, and back to every backend on the
 * notify subchannel. Merged duplicates are saved without any notification.
 */
package com.norlavel.reportplugin.bungee.network;

import com.norlavel.reportplugin.bungee.config.PluginConfig;
import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.data.ReportRepository;
import com.norlavel.reportplugin.bungee.discord.DiscordBot;
import com.norlavel.reportplugin.bungee.service.ReportService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public class ReportMessageListener implements Listener {

    private static final String BC_CHANNEL = "BungeeCord";

    /**
     * Subchannel written into the outgoing Forward frames, separate from ReportPacket.SUBCHANNEL,
     * which is the one accepted on the way in.
     */
    public static final String NOTIFY_SUBCHANNEL = "reportplugin:notify";

    private final Plugin plugin;
    private final ReportService reportService;
    private final ReportRepository repository;
    /**
     * May be null, and every use checks for that before sending an embed.
     */
    private final DiscordBot discordBot;
    private final PluginConfig config;
    private final Logger logger;

    public ReportMessageListener(Plugin plugin, ReportService reportService,
                                  ReportRepository repository,
                                  DiscordBot discordBot, PluginConfig config, Logger logger) {
        this.plugin = plugin;
        this.reportService = reportService;
        this.repository = repository;
        this.discordBot = discordBot;
        this.config = config;
        this.logger = logger;
    }

    @EventHandler
    public void onPluginMessage(PluginMessageEvent event) {
        if (!BC_CHANNEL.equals(event.getTag())) return;

        // Only messages whose sender is a backend server are handled, so a frame coming from a
        // player connection is ignored.
        if (!(event.getSender() instanceof Server)) return;

        byte[] data = event.getData();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (!"Forward".equals(in.readUTF())) return;
            in.readUTF(); // the Forward's target server(s)
            String subChannel = in.readUTF();
            if (!ReportPacket.SUBCHANNEL.equals(subChannel)) return;

            // The length prefix is a signed short, so a negative value makes the array allocation
            // throw, and the catch below logs it as malformed.
            short payloadLen = in.readShort();
            byte[] payload = new byte[payloadLen];
            in.readFully(payload);

            handleReportPacket(payload);

        } catch (Exception e) {
            logger.log(Level.WARNING, "[ReportPlugin] Malformed plugin message received", e);
        }
    }

    /**
     * Runs on the proxy scheduler's async pool, keeping repository and Discord calls off the
     * thread that delivers the event. Failures inside the task are logged and not rethrown.
     */
    private void handleReportPacket(byte[] payload) {
        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            try {

                Report incomingReport = ReportPacket.deserialize(payload);

                Report existing = repository.getReportById(incomingReport.getId());
                // A report whose id is already stored is not saved again, but its stored copy is
                // still announced.
                if (existing != null) {

                    if (discordBot != null) {
                        discordBot.sendReportEmbed(existing);
                    }
                    broadcastStaffNotification(existing);
                    return;
                }

                ServiceResult result = persistIncomingReport(incomingReport);

                // A false flag means the report was merged into a recent duplicate, which is saved
                // with nothing announced or logged.
                if (result.persisted()) {
                    Report savedReport = result.report();

                    if (discordBot != null) {
                        discordBot.sendReportEmbed(savedReport);
                    }
                    broadcastStaffNotification(savedReport);
                    logger.info("[ReportPlugin] Received and persisted report #"
                            + savedReport.getId() + " from server: " + incomingReport.getOriginServer());
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "[ReportPlugin] Error handling incoming report packet", e);
            }
        });
    }

    /**
     * A duplicate is a report with the same reporter, target and reason found within the
     * configured window in seconds. Non-blank incoming details are appended to it: for example
     * "griefing" plus "also at spawn" becomes "griefing\n[Update] also at spawn". If the duplicate
     * had no details, the incoming text is used as it stands.
     */
    private ServiceResult persistIncomingReport(Report incomingReport) throws Exception {

        Report dup = repository.findDuplicate(
                incomingReport.getReporterUuid(),
                incomingReport.getTargetUuid(),
                incomingReport.getReason(),
                config.getDuplicateWindowSeconds());

        if (dup != null) {
            if (incomingReport.getDetails() != null
                    && !incomingReport.getDetails().isBlank()) {
                String combined = (dup.getDetails() == null ? incomingReport.getDetails()
                        : dup.getDetails() + "\n[Update] " + incomingReport.getDetails());
                dup.setDetails(combined);
                repository.updateReport(dup);
            }
            return new ServiceResult(false, dup);
        }

        repository.createReport(incomingReport);
        return new ServiceResult(true, incomingReport);
    }

    private void broadcastStaffNotification(Report report) {

        String originServer = report.getOriginServer() != null
                ? report.getOriginServer() : "unknown";
        // Map.of rejects null values, so a report with a null reporter name, target name or reason
        // throws here before anyone is notified.
        String msg = config.getMessage("staff-notification",
                        Map.of("{reporter}", report.getReporterName(),
                               "{target}", report.getTargetName(),
                               "{reason}", report.getReason(),
                               "{id}", String.valueOf(report.getId()),
                               "{server}", originServer));

        for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
            if (player.hasPermission("report.staff")) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('§', msg));
            }
        }

        // The frame uses the same layout that onPluginMessage parses: the tag "Forward", target
        // "ALL", the subchannel, a short length, then the payload. A failure here is caught
        // separately, so chat notices already sent still count.
        try {
            byte[] reportPayload = ReportPacket.serialize(report);
            ByteArrayOutputStream msgBuf = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(msgBuf)) {
                out.writeUTF("Forward");
                out.writeUTF("ALL");
                out.writeUTF(NOTIFY_SUBCHANNEL);
                out.writeShort(reportPayload.length);
                out.write(reportPayload);
            }
            byte[] message = msgBuf.toByteArray();
            for (ServerInfo server
                    : ProxyServer.getInstance().getServers().values()) {
                server.sendData(BC_CHANNEL, message);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,
                    "[ReportPlugin] Failed to broadcast staff notification to backends", e);
        }
    }

    /**
     * persisted is true only for a newly created report. Otherwise report holds the duplicate that
     * the details were merged into.
     */
    private record ServiceResult(boolean persisted, Report report) {}
}
