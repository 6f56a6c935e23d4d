/*
 * Posts each filed report to one Discord text channel as an embed with Claim and Resolve buttons,
 * and later edits that same message when the report's status changes. start builds and connects
 * the client once. Until it succeeds, and again after shutdown, jda is null and the send and
 * update methods return without doing anything. sendReportEmbed stores the posted message's ID
 * under the report ID in a concurrent map, and updateReportEmbed looks that ID up. So an update
 * only reaches Discord for reports whose send has completed or whose message was registered
 * through trackMessage.
 */
package com.norlavel.reportplugin.discord;

import com.norlavel.reportplugin.config.PluginConfig;
import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.data.ReportStatus;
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
import com.norlavel.reportplugin.service.ReportService;

import java.awt.Color;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscordBot {

    /**
     * Used only for the Resolved At field; the zone is the server's default zone and the z pattern
     * appends its short name, so the shown time depends on where the server runs.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss z")
            .withZone(ZoneId.systemDefault());

    private final PluginConfig config;
    private final ReportService reportService;
    private final Logger logger;

    /**
     * Null until start connects and again after shutdown; sendReportEmbed and updateReportEmbed
     * check it first, so no separate enabled flag is kept.
     */
    private JDA jda;
    /** Maps report ID to Discord message ID for updating embeds. */
    private final Map<Integer, Long> reportMessageMap = new ConcurrentHashMap<>();

    public DiscordBot(PluginConfig config, ReportService reportService, Logger logger) {
        this.config = config;
        this.reportService = reportService;
        this.logger = logger;
    }

    public void start() {
        String token = config.getBotToken();
        // A missing or blank token leaves jda null, which turns every later send and update into a
        // no-op.
        if (token == null || token.isBlank()) {
            logger.warning("[ReportPlugin] Discord bot token is empty — Discord integration disabled.");
            return;
        }

        try {
            // Light client with only the guild-message intent. The REST base URL and the gateway
            // URL both come from config; the gateway URL is supplied through an anonymous session
            // controller that overrides getGateway. The button listener is registered here and is
            // given this instance as a back-reference.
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
                    .addEventListeners(new ReportButtonListener(config, reportService, this, logger))
                    .build();
            // This blocks the caller until the gateway is ready. Any failure, including an
            // interrupt, is caught below, shuts down a client that was built and leaves jda null.
            jda.awaitReady();
            logger.info("[ReportPlugin] Discord bot connected as " + jda.getSelfUser().getName());
        } catch (Exception e) {
            logger.log(Level.WARNING, "[ReportPlugin] Failed to connect Discord bot — reports will not be posted to Discord.", e);
            // Also discards a client that was built but never became ready, so the instance ends
            // in the same null state as a disabled bot.
            shutdown();
        }
    }

    public void shutdown() {
        if (jda != null) {
            try {
                // Errors from shutdownNow are swallowed so that jda is still cleared below.
                jda.shutdownNow();
            } catch (Exception ignored) {
            }
            jda = null;
        }
    }

    /**
     * Sends a new report embed to the configured Discord channel.
     */
    public void sendReportEmbed(Report report) {
        // Returns silently when disconnected, or when getReportsChannel cannot resolve a channel;
        // that method logs the reason.
        if (jda == null) return;
        TextChannel channel = getReportsChannel();
        if (channel == null) return;

        EmbedBuilder embed = buildEmbed(report);
        // Button IDs are a fixed prefix followed by the report id, e.g. report 42 gives
        // report_claim_42 and report_resolve_42. updateReportEmbed rebuilds them with the same
        // scheme.
        var message = new MessageCreateBuilder()
                .setEmbeds(embed.build())
                .setComponents(ActionRow.of(
                        Button.primary("report_claim_" + report.getId(), "📋 Claim"),
                        Button.success("report_resolve_" + report.getId(), "✅ Resolve")
                ));

        // Sending is asynchronous. The map entry is written only in the success callback, so an
        // update issued before Discord replies finds no message ID and is skipped. A failed send
        // is only logged and leaves the report untracked.
        channel.sendMessage(message.build())
                .queue(sent -> reportMessageMap.put(report.getId(), sent.getIdLong()),
                        error -> logger.log(Level.WARNING, "[ReportPlugin] Failed to send report embed to Discord", error));
    }

    /**
     * Updates an existing report embed in the Discord channel (e.g., status changed).
     */
    public void updateReportEmbed(Report report) {
        if (jda == null) return;
        TextChannel channel = getReportsChannel();
        if (channel == null) return;

        // Only messages recorded by sendReportEmbed's callback or by trackMessage can be edited.
        Long messageId = reportMessageMap.get(report.getId());
        if (messageId == null) {
            // No tracked message for this report; nothing to edit
            return;
        }

        EmbedBuilder embed = buildEmbed(report);
        var edit = new MessageEditBuilder()
                .setEmbeds(embed.build());

        // If status is CLOSED, keep buttons disabled
        if (report.getStatus() == ReportStatus.CLOSED) {
            edit.setComponents(ActionRow.of(
                    Button.primary("report_claim_" + report.getId(), "📋 Claim").asDisabled(),
                    Button.success("report_resolve_" + report.getId(), "✅ Resolve").asDisabled()
            ));
        } else if (report.getStatus() == ReportStatus.CLAIMED) {
            // For a claimed report, the claim button is relabelled and disabled while Resolve
            // stays usable. An OPEN report sets no components, so its edit replaces only the
            // embed.
            edit.setComponents(ActionRow.of(
                    Button.primary("report_claim_" + report.getId(), "📋 Claimed").asDisabled(),
                    Button.success("report_resolve_" + report.getId(), "✅ Resolve")
            ));
        }

        // Success needs no action; a failed edit is only logged and the map entry is kept.
        channel.editMessageById(messageId, edit.build())
                .queue(success -> {
                }, error -> logger.log(Level.WARNING, "[ReportPlugin] Failed to update report embed", error));
    }

    /**
     * Maps a report ID to a Discord message ID.
     */
    public void trackMessage(int reportId, long messageId) {
        // Overwrites any earlier mapping for the same report, so later updates edit the newly
        // given message.
        reportMessageMap.put(reportId, messageId);
    }

    // ── Internal ────────────────────────────────────────────────────

    private TextChannel getReportsChannel() {
        // Returns null in three cases, each of them logged: no ID configured, an ID that is not a
        // number, or an ID that resolves to no channel the client can see.
        String channelId = config.getChannelId();
        if (channelId == null || channelId.isBlank()) {
            logger.warning("[ReportPlugin] Discord channel ID is not configured.");
            return null;
        }
        try {
            // JDA parses the string as a numeric ID and throws NumberFormatException for
            // non-numeric text, which is caught below.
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
        // The switch covers all three statuses with no default, so a status added to ReportStatus
        // stops this and statusEmoji from compiling until it is handled.
        Color colour = switch (report.getStatus()) {
            case OPEN -> new Color(0xFF6B6B);
            case CLAIMED -> new Color(0xFFA500);
            case CLOSED -> new Color(0x4CAF50);
        };

        // The thumbnail image is keyed by the target's UUID string, so the target UUID must be
        // non-null.
        String avatarUrl = "https://mc-heads.net/avatar/" + report.getTargetUuid().toString() + "/64";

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

        // Add details if present
        if (report.getDetails() != null && !report.getDetails().isBlank()) {
            String details = report.getDetails();
            // Discord caps an embed field value at 1024 characters, so longer details keep their
            // first 1021 characters plus three dots, e.g. 1500 characters become 1021 + 3 = 1024.
            if (details.length() > 1024) {
                details = details.substring(0, 1021) + "...";
            }
            embed.addField("Details", details, false);
        }

        // Add claimed info if applicable
        if (report.getClaimedBy() != null) {
            embed.addField("Claimed By", report.getClaimedBy(), true);
        }

        // Add resolved info if applicable
        if (report.getResolvedBy() != null) {
            // Resolver fields appear only when resolvedBy is set. The time and the note are each
            // skipped when missing, and a blank note counts as missing.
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
