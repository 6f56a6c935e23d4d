/*
 * Runs the built proxy plugin jar inside StandinProxy with its Discord settings pointed at a local
 * DiscordStandin, then checks the embeds the bot creates and edits and the replies it gives to
 * button clicks. The test finds the jar under target, copies it with a rewritten config.yml into a
 * temporary plugins folder, boots the proxy and dispatches commands. It then waits on the lines
 * DiscordStandin records. The fields proxy, discord, alice and mod are shared by boot, the test
 * and stop, and stop closes discord, so the test must assign it.
 */
package com.norlavel.reportplugin.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.bungee.StandinProxy;
import stubs.bungee.StandinSender;
import stubs.discord.DiscordStandin;

/** The proxy plugin's Discord side (job 6, and the embeds of jobs 2 and 4): its jar in the stand-in proxy. */
class DiscordIT {
    final StandinProxy proxy = StandinProxy.instance();
    DiscordStandin discord;
    StandinSender alice, mod;

    /**
     * Starts one server, "lobby", and joins three players, and only Mod gets report.staff. Calling
     * it again after proxy.stop replaces alice and mod with the new senders.
     */
    void boot(Path dir) {
        proxy.start(dir.toFile(), "lobby");
        alice = proxy.join("Alice", "lobby", "report.report");
        proxy.join("Bob", "lobby", "report.report");
        mod = proxy.join("Mod", "lobby", "report.report", "report.staff");
    }

    @AfterEach
    void stop() throws Exception {
        proxy.stop();
        discord.close();
    }

    /**
     * The failure message names the first missing part, and a null line fails before any part is
     * checked.
     */
    static void assertHas(String line, String... parts) {
        assertNotNull(line);
        for (String part : parts) assertTrue(line.contains(part), part + " not in " + line);
    }

    @Test
    void embedsFollowReportsAndButtonsWorkForStaffOnly(@TempDir Path dir) throws Exception {
        // The channel id 4242 and the role 777 named "Staff" match the values written into
        // config.yml below.
        discord = new DiscordStandin(0, 4242, Map.of(777L, "Staff"), System.out);
        Path jar;
        try (var files = Files.list(Path.of("target"))) {
            jar = files.filter(p -> p.getFileName().toString().matches("reportplugin-bungee-.*\\.jar")).findFirst().orElseThrow();
        }
        Files.createDirectories(dir.resolve("plugins/ReportPlugin"));
        Files.copy(jar, dir.resolve("plugins/plugin.jar"));
        // Each replace edits only text that appears exactly as written in the jar's default
        // config.yml. Cooldown 0 lets Alice file three reports in a row, and the two Discord URLs
        // are redirected to DiscordStandin.
        try (JarFile jf = new JarFile(jar.toFile()); InputStream in = jf.getInputStream(jf.getEntry("config.yml"))) {
            Files.writeString(dir.resolve("plugins/ReportPlugin/config.yml"), new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("bot-token: \"\"", "bot-token: \"test-token\"").replace("channel-id: \"\"", "channel-id: \"4242\"")
                    .replace("staff-role-id: \"\"", "staff-role-id: \"777\"").replace("cooldown-seconds: 60", "cooldown-seconds: 0")
                    .replace("https://discord.com/api/v10/", discord.apiUrl()).replace("wss://gateway.discord.gg/", discord.gatewayUrl()));
        }
        boot(dir);
        proxy.dispatch(alice, "/report Bob Cheating fly");
        assertHas(discord.await(" created"), "\"📝 Report #1\"", "Reporter: Alice", "Server: lobby", "report_resolve_1 (enabled)");
        // Same reporter, target and reason as report #1, so this is merged into #1, and "Spam"
        // below becomes report #2.
        proxy.dispatch(alice, "/report Bob Cheating again");
        proxy.dispatch(alice, "/report Bob Spam");
        discord.await("report_claim_2");
        Thread.sleep(1000); // the bot notes a message id when the send's answer is handled; an earlier edit is dropped
        proxy.dispatch(mod, "/reports claim 1");
        // Claiming edits embed #1 by disabling its claim button while resolve stays enabled.
        assertHas(discord.await(" edited"), "Claimed By: Mod", "report_claim_1 (disabled)", "report_resolve_1 (enabled)");
        assertEquals(2, discord.lines().stream().filter(l -> l.contains(" created")).count(), "the duplicate posts no embed");

        // Eve is given no role, so the staff check refuses her.
        discord.click("report_resolve_1", "Eve");
        assertHas(discord.await("reply to Eve"), "(ephemeral): ❌ You don't have permission to do that.");
        discord.click("report_resolve_1", "Sam", 777);
        assertHas(discord.await("follow-up to Sam"), "(ephemeral): ✅ Report #1 has been resolved.");
        assertHas(discord.await(" edited"), "Status: 🟢 CLOSED", "Resolved By: Sam", "report_resolve_1 (disabled)");

        // After a restart the bot no longer knows report #2's message, so closing it leaves its buttons live.
        proxy.stop();
        boot(dir);
        proxy.dispatch(mod, "/reports close 2");
        // The button still reaches the plugin, which answers from the report's stored CLOSED
        // status.
        discord.click("report_claim_2", "Sam", 777);
        assertHas(discord.await("follow-up to Sam"), "(ephemeral): ❌ Could not claim: Report #2 is already closed.");
    }
}
