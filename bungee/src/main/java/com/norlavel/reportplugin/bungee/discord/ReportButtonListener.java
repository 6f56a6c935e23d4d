/*
 * Handles clicks on the Claim and Resolve buttons that DiscordBot attaches to report embeds. A
 * click must pass the id prefix filter, the staff role check and id parsing, the last two answered
 * with an ephemeral reply on failure; then the interaction is deferred and ReportService claims or
 * closes the report under the clicker's Discord user name. On success the clicked message is
 * re-linked to the report in DiscordBot and its embed edited, and the clicker gets an ephemeral
 * confirmation.
 */
package com.norlavel.reportplugin.bungee.discord;

import com.norlavel.reportplugin.bungee.config.PluginConfig;
import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.bungee.service.ReportService;
import com.norlavel.reportplugin.libs.jda.jda.api.entities.Member;
import com.norlavel.reportplugin.libs.jda.jda.api.entities.Role;
import com.norlavel.reportplugin.libs.jda.jda.api.events.interaction.component.ButtonInteractionEvent;
import com.norlavel.reportplugin.libs.jda.jda.api.hooks.ListenerAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportButtonListener extends ListenerAdapter {

    private final PluginConfig config;
    private final ReportService reportService;
    private final DiscordBot discordBot;
    private final Logger logger;

    public ReportButtonListener(PluginConfig config, ReportService reportService,
                                DiscordBot discordBot, Logger logger) {
        this.config = config;
        this.reportService = reportService;
        this.discordBot = discordBot;
        this.logger = logger;
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        String componentId = event.getComponentId();
        // Buttons with other ids are ignored without any reply, leaving them to other listeners.
        if (!componentId.startsWith("report_claim_") &&
            !componentId.startsWith("report_resolve_")) {
            return;
        }

        if (!hasStaffRole(event)) {
            event.reply("❌ You don't have permission to do that.")
                 .setEphemeral(true).queue();
            return;
        }

        int reportId;
        try {
            // The id is the text after the prefix; "report_resolve_abc" or a number beyond int
            // range fails parsing and is answered with an error.
            String idStr = componentId.startsWith("report_claim_")
                    ? componentId.substring("report_claim_".length())
                    : componentId.substring("report_resolve_".length());
            reportId = Integer.parseInt(idStr);
        } catch (NumberFormatException e) {
            event.reply("❌ Invalid report ID.")
                 .setEphemeral(true).queue();
            return;
        }

        String userName = event.getUser().getName();

        // Acknowledges the interaction without changing the message; from here on answers go
        // through getHook as follow-up messages, since the interaction can be replied to only
        // once.
        event.deferEdit().queue();

        try {
            if (componentId.startsWith("report_claim_")) {
                handleClaim(event, reportId, userName);
            } else {
                handleResolve(event, reportId, userName);
            }
        } catch (Exception e) {
            // Any exception from the service or repository is logged and turned into a generic
            // ephemeral message.
            logger.log(Level.SEVERE, "[ReportPlugin] Error processing button interaction", e);
            event.getHook().sendMessage(
                    "❌ An error occurred while processing this action.")
                  .setEphemeral(true).queue();
        }
    }

    private void handleClaim(ButtonInteractionEvent event, int reportId, String userName)
            throws Exception {
        String error = reportService.claimReport(reportId, userName);

        if (error != null) {
            String msg = friendlyError(error, reportId);
            event.getHook().sendMessage("❌ Could not claim: " + msg)
                  .setEphemeral(true).queue();
            return;
        }

        Report report = reportService.getReport(reportId);
        if (report != null) {
            // Recording the clicked message id lets the embed be edited even when the map had no
            // entry, for example for embeds posted before the proxy restarted.
            discordBot.trackMessage(reportId, event.getMessageIdLong());
            discordBot.updateReportEmbed(report);
        }

        event.getHook().sendMessage(
                "✅ You claimed report #" + reportId + ".")
              .setEphemeral(true).queue();
    }

    private void handleResolve(ButtonInteractionEvent event, int reportId, String userName)
            throws Exception {
        // Both open and claimed reports can be closed; the fixed note shows up as the embed's
        // Resolution Note.
        String error = reportService.closeReport(reportId, userName,
                "Resolved via Discord");

        if (error != null) {
            String msg = friendlyError(error, reportId);
            event.getHook().sendMessage("❌ Could not resolve: " + msg)
                  .setEphemeral(true).queue();
            return;
        }

        Report report = reportService.getReport(reportId);
        if (report != null) {
            discordBot.trackMessage(reportId, event.getMessageIdLong());
            discordBot.updateReportEmbed(report);
        }

        event.getHook().sendMessage(
                "✅ Report #" + reportId + " has been resolved.")
              .setEphemeral(true).queue();
    }

    // ── Permission check ──────────────────────────────────────────────────

    private boolean hasStaffRole(ButtonInteractionEvent event) {
        String staffRoleId = config.getStaffRoleId();
        if (staffRoleId == null || staffRoleId.isBlank()) {
            // With no staff role configured, every clicker may claim and resolve.
            return true;
        }
        Member member = event.getMember();
        // getMember is null for interactions outside a guild, which are refused.
        if (member == null) {
            return false;
        }
        for (Role role : member.getRoles()) {
            if (role.getId().equals(staffRoleId)) {
                return true;
            }
        }
        return false;
    }

    // ── Error key translation ─────────────────────────────────────────────

    private String friendlyError(String errorKey, int reportId) {
        // The keys are those returned by ReportService.claimReport and closeReport; any other key
        // shows a generic text.
        return switch (errorKey) {
            case "reports-not-found" -> "Report #" + reportId + " was not found.";
            case "reports-claim-already" -> "Report #" + reportId + " is already claimed.";
            case "reports-close-already" -> "Report #" + reportId + " is already closed.";
            default -> "Unknown error.";
        };
    }
}
