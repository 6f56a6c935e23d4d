/*
 * Posts each new report to a configured Discord text channel as an embed with Claim and Resolve
 * buttons, and later edits that same message when the report's status changes. start must succeed
 * first: it builds the JDA client with the configured REST and gateway URLs and registers
 * ReportButtonListener, which calls back into trackMessage and updateReportEmbed after a button
 * press. The jda field doubles as the enabled flag, since both embed operations return early while
 * it is null. The report-to-message map is held only in memory, so it is filled both when an embed
 * is sent and when a button on an older message is used.
 */
package com.norlavel.reportplugin.bungee.discord;

import com.norlavel.reportplugin.bungee.config.PluginConfig;
import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.data.ReportStatus;
import com.norlavel.reportplugin.bungee.service.ReportService;
import com.norlavel.reportplugin.libs.jda.jda.api.EmbedBuilder;
import com.norlavel.reportplugin.libs.jda.jda.api.JDA;
import com.norlavel.reportplugin.libs.jda.jda.api.JDABuilder;
import com.norlavel.reportplugin.libs.jda.jda.api.OnlineStatus;
import com.norlavel.reportplugin.libs.jda.jda.api.components.actionrow.ActionRow;
import com.norlavel.reportplugin.libs.jda.jda.api.components.buttons.Button;
import com.norlavel.reportplugin.libs.jda.jda.api.entities.Activity;
import com.norlavel.reportplugin.libs.jda.jda.api.entities.channel.concrete.TextChannel;
import com.norlavel.reportplugin.libs.jda.jda.api.requests.GatewayIntent;
import com.norlavel.reportplugin.libs.jda.jda.api.requests.RestConfig;
import com.norlavel.reportplugin.libs.jda.jda.api.utils.ConcurrentSessionController;
import com.norlavel.reportplugin.libs.jda.jda.api.utils.messages.MessageCreateBuilder;
import com.norlavel.reportplugin.libs.jda.jda.api.utils.messages.MessageEditBuilder;

import java.awt.Color;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscordBot {

    /**
     * Formats the resolve time with the zone abbreviation of the JVM's default time zone, since an
     * Instant carries no zone of its own.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss z")
            .withZone(ZoneId.systemDefault());

    private final PluginConfig config;
    private final ReportService reportService;
    private final Logger logger;

    /**
     * Null until start connects and again after shutdown; sendReportEmbed and updateReportEmbed
     * treat null as disabled.
     */
    private JDA jda;

    /**
     * Maps report ID → Discord message ID so we can update embeds.
     */
    private final Map<Integer, Long> reportMessageMap = new ConcurrentHashMap<>();

    public DiscordBot(PluginConfig config, ReportService reportService,
                      Logger logger) {
        this.config = config;
        this.reportService = reportService;
        this.logger = logger;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    /**
     * Start the JDA bot. Blocks until the gateway is ready.
     */
    public void start() {
        String token = config.getBotToken();
        if (token == null || token.isBlank()) {
            logger.warning("[ReportPlugin] Discord bot token is empty — Discord integration disabled.");
            return;
        }

        try {
            // createLight keeps JDA's caches minimal, only the GUILD_MESSAGES intent is enabled,
            // and the overridden session controller makes JDA use the gateway URL from the config.
            jda = JDABuilder.createLight(token)
                    .enableIntents(GatewayIntent.GUILD_MESSAGES)
                    .setStatus(OnlineStatus.ONLINE)
                    .setActivity(Activity.watching("player reports"))
                    .setRestConfig(new RestConfig().setBaseUrl(config.getDiscordApiUrl()))
                    .setSessionController(new ConcurrentSessionController() {
                        @Override
                        public String getGateway() {
                            return config.getDiscordGatewayUrl();
                        }
                    })
                    .addEventListeners(
                            new ReportButtonListener(config, reportService, this, logger))
                    .build();

            // Blocks the calling thread until the gateway is ready, so connection problems surface
            // inside this try block and are caught below.
            jda.awaitReady();
            logger.info("[ReportPlugin] Discord bot connected as " + jda.getSelfUser().getName());
        } catch (Exception e) {
            logger.log(Level.WARNING,
                    "[ReportPlugin] Failed to connect Discord bot — reports will not be posted to Discord.", e);
            // Clearing jda on failure turns every later embed call into a no-op instead of using a
            // half-built client.
            shutdown();
        }
    }

    public void shutdown() {
        if (jda != null) {
            try {
                // Errors during shutdown are ignored; jda is nulled either way so the bot counts
                // as stopped.
                jda.shutdownNow();
            } catch (Exception ignored) {}
            jda = null;
        }
    }

    // ── Embed operations ──────────────────────────────────────────────────

    /**
     * Send the initial report embed with Claim/Resolve buttons.
     */
    public void sendReportEmbed(Report report) {
        if (jda == null) return;

        TextChannel channel = getReportsChannel();
        if (channel == null) return;

        MessageCreateBuilder msg = new MessageCreateBuilder();

        EmbedBuilder embed = buildEmbed(report);

        // The button ids carry the report id after a fixed prefix that ReportButtonListener parses
        // back, so the prefixes must match there; report 42 gets "report_claim_42" and
        // "report_resolve_42".
        msg.setEmbeds(embed.build())
           .setComponents(
                   ActionRow.of(
                           Button.primary(
                                   "report_claim_" + report.getId(), "📋 Claim"),
                           Button.success(
                                   "report_resolve_" + report.getId(), "✅ Resolve")
                   ));

        // Sending is asynchronous and the message id is stored only in the success callback, so an
        // updateReportEmbed that runs before the send completes finds no id and does nothing.
        channel.sendMessage(msg.build())
               .queue(sentMessage -> {
                   reportMessageMap.put(report.getId(), sentMessage.getIdLong());
               }, error -> {
                   logger.log(Level.WARNING, "[ReportPlugin] Failed to send report embed to Discord", error);
               });
    }

    /**
     * Update an existing report embed (e.g. after claim/close).
     */
    public void updateReportEmbed(Report report) {
        if (jda == null) return;

        TextChannel channel = getReportsChannel();
        if (channel == null) return;

        // Without a stored message id there is nothing to edit; the map is filled by
        // sendReportEmbed or by trackMessage when a button on the message is pressed.
        Long messageId = reportMessageMap.get(report.getId());
        if (messageId == null) return;

        EmbedBuilder embed = buildEmbed(report);

        MessageEditBuilder edit = new MessageEditBuilder().setEmbeds(embed.build());

        // Only CLOSED and CLAIMED set a button row: closed disables both buttons, claimed disables
        // and relabels Claim while Resolve stays usable, and for OPEN no components are set on the
        // edit.
        if (report.getStatus() == ReportStatus.CLOSED) {
            edit.setComponents(
                    ActionRow.of(
                            Button.primary(
                                    "report_claim_" + report.getId(), "📋 Claim").asDisabled(),
                            Button.success(
                                    "report_resolve_" + report.getId(), "✅ Resolve").asDisabled()
                    ));
        } else if (report.getStatus() == ReportStatus.CLAIMED) {
            edit.setComponents(
                    ActionRow.of(
                            Button.primary(
                                    "report_claim_" + report.getId(), "📋 Claimed").asDisabled(),
                            Button.success(
                                    "report_resolve_" + report.getId(), "✅ Resolve")
                    ));
        }

        channel.editMessageById(messageId, edit.build())
               .queue(success -> {}, error -> {
                   logger.log(Level.WARNING, "[ReportPlugin] Failed to update report embed", error);
               });
    }

    /**
     * Associate a report ID with its Discord message ID.
     */
    public void trackMessage(int reportId, long messageId) {
        // Overwrites any earlier id for the same report, so the message whose button was pressed
        // last is the one later updates edit.
        reportMessageMap.put(reportId, messageId);
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private TextChannel getReportsChannel() {
        String channelId = config.getChannelId();
        if (channelId == null || channelId.isBlank()) {
            logger.warning("[ReportPlugin] Discord channel ID is not configured.");
            return null;
        }

        try {
            // A channel that is not found comes back null and is logged, and a non-numeric id is
            // caught below; callers skip sending on null.
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel == null) {
                logger.warning("[ReportPlugin] Could not find Discord channel with ID: " + channelId);
            }
            return channel;
        } catch (NumberFormatException e) {
            logger.warning("[ReportPlugin] Invalid Discord channel ID: " + channelId);
            return null;
        }
    }

    private EmbedBuilder buildEmbed(Report report) {
        // The switch lists every ReportStatus with no default, so adding a status fails
        // compilation here and in statusEmoji until both are extended.
        Color colour = switch (report.getStatus()) {
            case OPEN -> new Color(0xFF6B6B);     // red
            case CLAIMED -> new Color(0xFFA500);  // orange
            case CLOSED -> new Color(0x4CAF50);   // green
        };

        // The target UUID must be non-null since toString is called on it; for offline targets it
        // is the name-based UUID built by ReportCommand.
        String avatarUrl = "https://mc-heads.net/avatar/" +
                report.getTargetUuid().toString() + "/64";

        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("📝 Report #" + report.getId())
                .setColor(colour)
                .setThumbnail(avatarUrl)
                .addField("Reporter", report.getReporterName(), true)
                .addField("Target", report.getTargetName(), true)
                .addField("Reason", report.getReason(), false)
                .addField("Status", statusEmoji(report.getStatus()) + " " + report.getStatus().name(), true)
                .setTimestamp(report.getCreatedAt())
                .setFooter("Report ID: " + report.getId());

        if (report.getOriginServer() != null && !report.getOriginServer().isBlank()) {
            embed.addField("Server", report.getOriginServer(), true);
        }
        if (report.getDetails() != null && !report.getDetails().isBlank()) {
            String details = report.getDetails();
            // Details can pass the 500-character cap of ReportService.sanitize because duplicate
            // filings append updates, so they are cut to 1021 characters plus "..."; a
            // 1500-character text becomes 1021 + 3 = 1024 characters.
            if (details.length() > 1024) {
                details = details.substring(0, 1021) + "...";
            }
            embed.addField("Details", details, false);
        }
        if (report.getClaimedBy() != null) {
            embed.addField("Claimed By", report.getClaimedBy(), true);
        }
        // The resolve time and note are shown only together with the resolver name, and a blank
        // note is left out.
        if (report.getResolvedBy() != null) {
            embed.addField("Resolved By", report.getResolvedBy(), true);
            if (report.getResolvedAt() != null) {
                embed.addField("Resolved At", TIME_FMT.format(report.getResolvedAt()), true);
            }
            if (report.getResolutionNote() != null && !report.getResolutionNote().isBlank()) {
                embed.addField("Resolution Note", report.getResolutionNote(), false);
            }
        }

        return embed;
    }

    private String statusEmoji(ReportStatus status) {
        return switch (status) {
            case OPEN -> "🔴";
            case CLAIMED -> "🟡";
            case CLOSED -> "🟢";
        };
    }
}
