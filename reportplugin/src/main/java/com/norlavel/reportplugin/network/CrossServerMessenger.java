package com.norlavel.reportplugin.network;

import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.data.ReportRepository;
import com.norlavel.reportplugin.data.ReportStatus;
import com.norlavel.reportplugin.service.ReportService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Handles cross-server communication via the BungeeCord plugin message protocol.
 *
 * <h3>Send path</h3>
 * Call {@link #broadcast(Report)} to share a report with the network.  The
 * messenger borrows an online player as a transport conduit, sends a BungeeCord
 * "Forward" packet to "ALL" servers with the serialised report, and returns
 * immediately.
 *
 * <h3>Receive path</h3>
 * Any player who is currently on this server can receive the "Forward" packet
 * from BungeeCord on behalf of the rest of the network.  This class implements
 * {@link PluginMessageListener}; Paper/Spigot calls it whenever a plugin message
 * arrives on the {@value #BC_CHANNEL} channel.
 *
 * <h3>Dedup</h3>
 * Every packet carries the originating server name.  Messages that originate
 * from this server are silently dropped so we never double-log our own reports.
 *
 * <h3>No-player edge case</h3>
 * If no players are online when a report is broadcast, forwarding is skipped and
 * a warning is emitted.
 */
public class CrossServerMessenger implements PluginMessageListener {

    private static final String BC_CHANNEL = "BungeeCord";

    private final JavaPlugin        plugin;
    private final ReportService     reportService;
    private final ReportRepository  repository;
    private final String            serverName;
    private final Logger            logger;

    public CrossServerMessenger(JavaPlugin plugin, ReportService reportService,
                                ReportRepository repository, String serverName,
                                Logger logger) {
        this.plugin        = plugin;
        this.reportService = reportService;
        this.repository    = repository;
        this.serverName    = serverName;
        this.logger        = logger;
    }

    // =========================================================================
    //  Registration
    // =========================================================================

    /**
     * Registers the outgoing and incoming plugin message channels.
     * Must be called in {@code onEnable} before any networking is attempted.
     */
    public void register() {
        plugin.getServer().getMessenger()
              .registerOutgoingPluginChannel(plugin, BC_CHANNEL);
        plugin.getServer().getMessenger()
              .registerIncomingPluginChannel(plugin, BC_CHANNEL, this);

        logger.info("[CrossServer] Plugin messaging channel registered (server: "
                    + serverName + ").");
    }

    /**
     * Unregisters channels.  Must be called in {@code onDisable}.
     */
    public void unregister() {
        plugin.getServer().getMessenger()
              .unregisterOutgoingPluginChannel(plugin, BC_CHANNEL);
        plugin.getServer().getMessenger()
              .unregisterIncomingPluginChannel(plugin, BC_CHANNEL, this);
    }

    // =========================================================================
    //  SEND path
    // =========================================================================

    /**
     * Serialises the given report and forwards it to all backend servers via
     * BungeeCord.
     *
     * <p>The method borrows the first online player as the Bukkit-level conduit
     * for the message.  If no players are online the forward is skipped.</p>
     *
     * @param report the report to broadcast (should already have its DB-assigned id)
     */
    public void broadcast(Report report) {
        Player conduit = Bukkit.getOnlinePlayers()
                               .stream()
                               .findFirst()
                               .orElse(null);

        if (conduit == null) {
            logger.warning("[CrossServer] Cannot forward report #" + report.getId()
                           + " — no online players available as messaging conduit.");
            return;
        }

        try {
            byte[] reportPayload = ReportPacket.serialize(report, serverName);

            // BungeeCord "Forward" wrapper
            // Format: writeUTF("Forward"), writeUTF("ALL"), writeUTF(subChannel),
            //         writeShort(payloadLen), writeBytes(payload)
            ByteArrayOutputStream msgBuf = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(msgBuf)) {
                out.writeUTF("Forward");
                out.writeUTF("ALL");
                out.writeUTF(ReportPacket.SUBCHANNEL);
                out.writeShort(reportPayload.length);
                out.write(reportPayload);
            }
            conduit.sendPluginMessage(plugin, BC_CHANNEL, msgBuf.toByteArray());
            logger.fine("[CrossServer] Forwarded report #" + report.getId() + " to all servers.");

        } catch (Exception e) {
            logger.log(Level.WARNING, "[CrossServer] Failed to forward report #"
                       + report.getId(), e);
        }
    }

    // =========================================================================
    //  RECEIVE path  (PluginMessageListener)
    // =========================================================================

    /**
     * Called by Bukkit whenever a plugin message on the {@value #BC_CHANNEL}
     * channel arrives at the server (via any player that is currently connected).
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] rawMessage) {
        if (!BC_CHANNEL.equals(channel)) return;

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawMessage))) {

            String subChannel = in.readUTF();
            if (!ReportPacket.SUBCHANNEL.equals(subChannel)) return;

            short  dataLen = in.readShort();
            byte[] data    = new byte[dataLen];
            in.readFully(data);

            // Dedup: skip packets that originated from this server
            String origin = ReportPacket.peekOriginServer(data);
            if (serverName.equalsIgnoreCase(origin)) return;

            Report remoteReport = ReportPacket.deserialize(data);

            // Handle the report asynchronously
            Bukkit.getAsyncScheduler().runNow(plugin, task -> {
                try {
                    handleIncomingReport(remoteReport);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "[CrossServer] Error handling incoming report", ex);
                }
            });

        } catch (Exception e) {
            logger.log(Level.WARNING, "[CrossServer] Malformed incoming plugin message", e);
        }
    }

    // ── Incoming handler ──────────────────────────────────────────────────────

    private void handleIncomingReport(Report remoteReport) throws Exception {
        // Persist only if we don't already have this report (idempotency guard)
        Report existing = repository.getReportById(remoteReport.getId());
        if (existing != null) {
            // Already in DB — just notify local staff
            notifyLocalStaff(remoteReport);
            return;
        }

        if (remoteReport.getStatus() == ReportStatus.OPEN) {
            repository.createReport(remoteReport);
        } else {
            // Insert, then apply the non-open status
            repository.createReport(remoteReport);
            repository.updateReport(remoteReport);
        }

        notifyLocalStaff(remoteReport);
    }

    /** Sends a cross-server alert to all connected staff on this backend server. */
    private void notifyLocalStaff(Report report) {
        String msg = "§6[Report] §e" + report.getReporterName()
                   + " §7reported §e" + report.getTargetName()
                   + " §7for §f" + report.getReason()
                   + " §7(ID: #" + report.getId() + ") §8[from another server]";

        Bukkit.getGlobalRegionScheduler().run(plugin, mainTask -> {
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission("report.staff")) {
                    staff.sendMessage(msg);
                }
            }
        });
    }
}
