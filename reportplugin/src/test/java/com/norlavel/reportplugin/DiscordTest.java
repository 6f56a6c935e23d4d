package com.norlavel.reportplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.discord.DiscordStandin;
import stubs.paper.PaperServer;
import stubs.paper.StandinPlayer;

/** The Paper plugin's Discord side (job 10, and the embeds of jobs 2, 7, 8, 9) against the Discord stand-in. */
class DiscordTest {
    @TempDir
    Path dir;
    DiscordStandin discord;
    PaperServer server;
    StandinPlayer alice, mod;

    @BeforeEach
    void start() throws Exception {
        // Role 777 is the staff role that the config points to. Role 888 is an ordinary role used
        // to test refusal.
        discord = new DiscordStandin(0, 4242, Map.of(777L, "Staff", 888L, "Member"), System.out);
        // Cooldown 0 lets one player file several reports back to back. Each replace matches the
        // bundled default text exactly, so it only takes effect if that text is unchanged.
        String yml = Files.readString(Path.of("target/classes/config.yml"))
                .replace("bot-token: \"\"", "bot-token: \"test-token\"").replace("channel-id: \"\"", "channel-id: \"4242\"")
                .replace("staff-role-id: \"\"", "staff-role-id: \"777\"").replace("cooldown-seconds: 60", "cooldown-seconds: 0")
                .replace("https://discord.com/api/v10/", discord.apiUrl()).replace("wss://gateway.discord.gg/", discord.gatewayUrl());
        Files.writeString(Files.createDirectories(dir.resolve("plugins/ReportPlugin")).resolve("config.yml"), yml);
        boot();
    }

    /**
     * Kept apart from start so a test can stop and boot the server again on the same data folder
     * and database.
     */
    void boot() throws Exception {
        server = new PaperServer(dir.toFile());
        server.loadPlugin(new File("target/classes"));
        alice = server.join("Alice", false);
        server.join("Bob", false);
        mod = server.join("Mod", false, "report.staff");
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
        discord.close();
    }

    /**
     * Asserts that the line exists and contains every given fragment, and names the missing
     * fragment on failure.
     */
    static void assertHas(String line, String... parts) {
        assertNotNull(line);
        for (String part : parts) assertTrue(line.contains(part), part + " not in " + line);
    }

    @Test
    void newReportPostsAnEmbedThatClaimAndCloseEdit() throws Exception {
        server.command(alice, "report Bob Cheating fly");
        assertHas(discord.await(" created"), "\"📝 Report #1\" colour #FF6B6B", "Reporter: Alice", "Target: Bob",
                "Status: 🔴 OPEN", "[📋 Claim] report_claim_1 (enabled)", "[✅ Resolve] report_resolve_1 (enabled)");
        // Same target and reason again, so this is merged as a duplicate. The details shown later
        // hold both "fly" and "[Update] speed".
        server.command(alice, "report Bob Cheating speed");
        Thread.sleep(1000); // the bot notes the message id when the send's answer is handled; an earlier edit is dropped
        server.command(mod, "reports claim 1");
        assertHas(discord.await(" edited"), "colour #FFA500", "Claimed By: Mod", "Details: fly", "[Update] speed",
                "[📋 Claimed] report_claim_1 (disabled)", "report_resolve_1 (enabled)");
        // The claimed filter puts report #1 in slot 0, and a click there closes it.
        server.command(mod, "reports gui claimed");
        server.click(mod, 0);
        assertHas(discord.await(" edited"), "Status: 🟢 CLOSED", "Resolved By: Mod", "report_resolve_1 (disabled)");
        // Only one created line is expected, because the duplicate merge edits the existing report
        // without posting another embed.
        assertEquals(1, discord.lines().stream().filter(l -> l.contains(" created")).count(), "the duplicate posts no embed");
    }

    @Test
    void buttonsWorkForStaffOnlyAndNotOnClosedReports() throws Exception {
        server.command(alice, "report Bob Cheating");
        server.command(alice, "report Bob Spam");
        discord.await("report_claim_2");
        // A user with only the member role is refused with an ephemeral reply.
        discord.click("report_claim_1", "Eve", 888);
        assertHas(discord.await("reply to Eve"), "(ephemeral): ❌ You don't have permission to do that.");
        discord.click("report_claim_1", "Sam", 777);
        assertHas(discord.await("follow-up to Sam"), "(ephemeral): ✅ You claimed report #1.");
        assertHas(discord.await(" edited"), "Claimed By: Sam", "report_claim_1 (disabled)");
        // The clicker holds both roles, and holding the staff role among them is enough to
        // resolve.
        discord.click("report_resolve_1", "Sam", 888, 777);
        assertHas(discord.await("follow-up to Sam"), "(ephemeral): ✅ Report #1 has been resolved.");
        assertHas(discord.await(" edited"), "Resolution Note: Resolved via Discord", "report_resolve_1 (disabled)");
        server.command(mod, "reports view 1");
        // The Discord resolution is stored, so the in-game view shows the Discord user as
        // resolver.
        assertHas(String.join("\n", mod.take()), "Status:   CLOSED", "Resolved by: Sam");

        // After a restart the bot no longer knows report #2's message, so closing it in game leaves its buttons live.
        server.stop();
        boot();
        server.command(mod, "reports close 2");
        discord.click("report_resolve_2", "Sam", 777);
        assertHas(discord.await("follow-up to Sam"), "(ephemeral): ❌ Could not resolve: Report #2 is already closed.");
    }
}
