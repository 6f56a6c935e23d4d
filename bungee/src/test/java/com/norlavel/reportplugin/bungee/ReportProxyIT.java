/*
 * Loads the built proxy plugin jar into StandinProxy and checks its /report and /reports replies,
 * staff notifications, tab completion and handling of BungeeCord plugin messages sent by a
 * backend. start copies the jar and, optionally, an edited config.yml into a temporary folder,
 * starts servers lobby and survival and joins Alice, Bob and Mod. run clears every sender's
 * messages before each command, so the asserted lists, including mod.messages read afterwards,
 * hold only that command's output. reportFromBackend writes framed messages to a socket from
 * proxy.listen, and send polls proxy.sent until the expected count is reached.
 */
package com.norlavel.reportplugin.bungee;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.bungee.StandinProxy;
import stubs.bungee.StandinSender;

/** The built plugin jar, loaded by the stand-in proxy from a plugins folder, driven by typed commands. */
class ReportProxyIT {

    private final StandinProxy proxy = StandinProxy.instance();
    private StandinSender alice, bob, mod;

    /** Copies target/'s plugin jar into dir/plugins (with config.yml edited as given) and starts the proxy. */
    private void start(Path dir, String configFrom, String configTo) throws IOException {
        Path jar;
        try (var files = Files.list(Path.of("target"))) {
            jar = files.filter(p -> p.getFileName().toString().matches("reportplugin-bungee-.*\\.jar")).findFirst().orElseThrow();
        }
        Path data = Files.createDirectories(dir.resolve("plugins/ReportPlugin"));
        Files.copy(jar, dir.resolve("plugins/plugin.jar"));
        // With no replacement no config.yml is written, so the plugin writes its own default,
        // which reportCommand checks.
        if (configFrom != null) {
            try (JarFile jf = new JarFile(jar.toFile()); InputStream in = jf.getInputStream(jf.getEntry("config.yml"))) {
                String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // String.replace changes every occurrence of configFrom, not just the first.
                Files.writeString(data.resolve("config.yml"), config.replace(configFrom, configTo));
            }
        }
        proxy.start(dir.toFile(), "lobby", "survival");
        alice = proxy.join("Alice", "lobby", "report.report");
        // Bob is immune, so reports against him are refused, and he is on survival, so his reports
        // carry that server.
        bob = proxy.join("Bob", "survival", "report.report", "report.immune");
        mod = proxy.join("Mod", "lobby", "report.report", "report.staff");
    }

    @AfterEach
    void stop() {
        proxy.stop();
    }

    /** Runs a command line and gives what the sender was told. */
    private List<String> run(StandinSender sender, String line) {
        for (StandinSender s : List.of(alice, bob, mod, proxy.console())) s.messages.clear();
        proxy.dispatch(sender, line);
        // The copy keeps the returned list unchanged when a later run clears the sender's
        // messages.
        return List.copyOf(sender.messages);
    }

    @Test
    void reportCommand(@TempDir Path dir) throws IOException {
        start(dir, null, null);
        assertTrue(Files.readString(dir.resolve("plugins/ReportPlugin/config.yml")).contains("cooldown-seconds: 60"));
        assertTrue(proxy.getChannels().contains("BungeeCord"));

        assertEquals(List.of("Usage: /report <player> <reason> [details...]"), run(alice, "/report Bob"));
        // Lowercase "bob" still resolves to Bob, so the name match ignores case before immunity
        // refuses it.
        assertEquals(List.of("That player cannot be reported."), run(alice, "/report bob Cheating"));
        // "/rep" is an alias, and the self check also matches "alice" regardless of case.
        assertEquals(List.of("You cannot report yourself."), run(alice, "/rep alice Cheating"));
        assertEquals(List.of("This command can only be used by players."), run(proxy.console(), "report Alice Spam"));

        assertEquals(List.of("Thank you! Your report #1 has been filed."), run(alice, "/report Mod Cheating flying around"));
        assertEquals(List.of(), bob.messages, "not staff");
        assertEquals(List.of("[Report] Alice reported Mod for Cheating on lobby (ID: #1)"), List.copyOf(mod.messages));
        // A new report sends one message to each server, first lobby then survival, and the first
        // payload names the reportplugin:notify channel.
        assertEquals(List.of("lobby", "survival"), proxy.sent.stream().map(StandinProxy.Sent::server).toList());
        assertTrue(new String(proxy.sent.get(0).data(), StandardCharsets.UTF_8).contains("reportplugin:notify"));

        // The default 60 s cooldown still applies after Alice's report; 59 is accepted because a
        // second may tick over before the check.
        assertTrue(String.join("", run(alice, "/report Ghost Spam")).matches("Please wait (60|59)s before filing another report."));
        // An offline target is filed under its name-based UUID; the staff line names the reporter's server.
        assertEquals(List.of("Thank you! Your report #2 has been filed."), run(bob, "/report Ghost Griefing"));
        assertEquals(List.of("[Report] Bob reported Ghost for Griefing on survival (ID: #2)"), List.copyOf(mod.messages));
        List<String> view = run(mod, "/reports view 2");
        assertTrue(view.containsAll(List.of("--- Report #2 ---", "Target:   Ghost", "Details:  N/A", "Server:   survival")), view.toString());
    }

    @Test
    void duplicateIsMerged(@TempDir Path dir) throws IOException {
        // Cooldown 0 lets the second report run at once, so the duplicate rule is what answers.
        start(dir, "cooldown-seconds: 60", "cooldown-seconds: 0");
        run(alice, "/report Mod Spam in chat");
        // Same reporter, target and reason merges into #1, and the new details are appended after
        // a newline as "[Update] again".
        assertEquals(List.of("You already reported this player for that reason (report #1); it has been updated."),
                run(alice, "/report Mod Spam again"));
        // The merge still notifies staff, with the original id #1.
        assertEquals(List.of("[Report] Alice reported Mod for Spam on lobby (ID: #1)"), List.copyOf(mod.messages));
        assertTrue(run(mod, "/reports view 1").contains("Details:  in chat\n[Update] again"));
        assertEquals(List.of("--- Reports: ALL (page 1/1) ---", "#1 Mod by Alice: Spam [OPEN]"), run(mod, "/reports list"));
    }

    @Test
    void reportsCommand(@TempDir Path dir) throws IOException {
        start(dir, "cooldown-seconds: 60", "cooldown-seconds: 0");
        assertEquals(List.of("--- Reports: ALL (page 1/1) ---", "No ALL reports."), run(mod, "/reports list"));
        // Distinct targets keep the twelve reports from merging.
        for (int i = 1; i <= 12; i++) run(alice, "/report Target" + i + " Cheating");

        List<String> page1 = run(mod, "/reports list");
        assertEquals("--- Reports: ALL (page 1/2) ---", page1.get(0));
        // One header plus ten entries, so a page holds ten reports and twelve make two pages.
        assertEquals(11, page1.size());
        assertEquals("#12 Target12 by Alice: Cheating [OPEN]", page1.get(1), "newest first");
        // The filter "open" matches regardless of case, and page 7 is past the end, so it is
        // clamped to page 2/2, which holds the two oldest reports.
        assertEquals(List.of("--- Reports: OPEN (page 2/2) ---", "#2 Target2 by Alice: Cheating [OPEN]",
                "#1 Target1 by Alice: Cheating [OPEN]"), run(mod, "/reports list open 7"));

        assertEquals(List.of("You claimed report #3."), run(mod, "/reports claim 3"));
        assertEquals(List.of("Report #3 is already claimed by Mod."), run(mod, "/reports claim 3"));
        assertEquals(List.of("--- Reports: CLAIMED (page 1/1) ---", "#3 Target3 by Alice: Cheating [CLAIMED]"),
                run(mod, "/reports list CLAIMED"));
        // Text after the id is kept as the closing note shown by view.
        assertEquals(List.of("Report #3 has been closed."), run(mod, "/reports close 3 banned for a day"));
        assertEquals(List.of("Report #3 is already closed."), run(mod, "/reports close 3"));
        // A closed report refuses claims with the same message as a repeated close.
        assertEquals(List.of("Report #3 is already closed."), run(mod, "/reports claim 3"));
        List<String> view = run(mod, "/reports view 3");
        assertTrue(view.containsAll(List.of("Status:   CLOSED", "Claimed by: Mod", "Resolved by: Mod", "Note:     banned for a day")), view.toString());
        assertEquals(List.of("Report #99 was not found."), run(mod, "/reports view 99"));
        assertEquals(List.of("Report #99 was not found."), run(mod, "/reports claim 99"));
        assertEquals(List.of("Invalid report ID."), run(mod, "/reports close x"));
        assertEquals(List.of("Usage: /reports view <id>"), run(mod, "/reports view"));
        assertEquals(List.of("You do not have permission to use this command."), run(alice, "/reports list"));
    }

    @Test
    void tabCompletion(@TempDir Path dir) throws IOException {
        start(dir, null, null);
        // Suggestions are online players, in this order, including the sender.
        assertEquals(List.of("Alice", "Bob", "Mod"), proxy.complete(alice, "report "));
        // Name prefixes match regardless of case, and "rep" completes like "report".
        assertEquals(List.of("Bob"), proxy.complete(alice, "rep b"));
        assertEquals(List.of("Cheating"), proxy.complete(alice, "report Bob ch"));
        assertEquals(List.of("claim", "close"), proxy.complete(mod, "reports c"));
        assertEquals(List.of("open"), proxy.complete(mod, "reports list O"));
        // Without report.staff the /reports command gives no suggestions at all.
        assertEquals(List.of(), proxy.complete(alice, "reports "), "no permission");
    }

    /** Job 5: a backend's report in a Forward envelope is stored once, announced and still forwarded; a duplicate is merged; other plugins' Forwards pass. */
    @Test
    void reportFromBackend(@TempDir Path dir) throws Exception {
        start(dir, null, null);
        // The port returned by proxy.listen is where the socket connects.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), proxy.listen(0))) {
            DataOutputStream lobby = new DataOutputStream(socket.getOutputStream());
            // The first string names the server this link speaks for, so the report counts as from
            // lobby.
            lobby.writeUTF("lobby");
            byte[] message = forwardedReport(7, "in chat");
            send(lobby, message, 3);
            assertEquals(List.of("[Report] Alice reported Mod for Spam on lobby (ID: #7)"), List.copyOf(mod.messages));
            // "Forward" takes 2 + 7 bytes and "ALL" 2 + 3 bytes as writeUTF strings, so dropping
            // 14 bytes leaves the channel name, length and payload that servers receive.
            byte[] delivered = Arrays.copyOfRange(message, 14, message.length); // less "Forward", "ALL"
            // The forwarded report goes only to survival, not back to lobby, which sent it.
            assertEquals(List.of("survival"), proxy.sent.stream().filter(s -> Arrays.equals(s.data(), delivered)).map(StandinProxy.Sent::server).toList());
            // Resending id 7 raises the sent count to six and announces once more, as the next
            // assertion shows.
            send(lobby, message, 6);
            assertEquals(1, mod.messages.size(), "announced again");
            // Id 8 with the same reporter, target and reason merges into #7, so the list still
            // shows one report.
            send(lobby, forwardedReport(8, "again"), 7);
            assertEquals(List.of("--- Reports: ALL (page 1/1) ---", "#7 Mod by Alice: Spam [OPEN]"), run(mod, "/reports list"));
            assertTrue(run(mod, "/reports view 7").containsAll(List.of("Details:  in chat\n[Update] again", "Server:   lobby")));

            ByteArrayOutputStream other = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(other);
            for (String s : List.of("Forward", "ALL", "OtherPlugin")) o.writeUTF(s);
            o.writeShort(0);
            send(lobby, other.toByteArray(), 8);
            // The message at index 7 is the eighth send, the other plugin's Forward delivered to
            // survival.
            assertEquals("survival", proxy.sent.get(7).server(), "another plugin's Forward is passed on");
        }
    }

    /** Sends a BungeeCord message over the link; waits till the proxy has sent that many in all. */
    private void send(DataOutputStream link, byte[] message, int sentInAll) throws Exception {
        // Clearing here lets each caller see only the announcements from this one message.
        mod.messages.clear();
        // Each frame is the channel name, the payload length as an int, then the payload bytes.
        link.writeUTF("BungeeCord");
        link.writeInt(message.length);
        link.write(message);
        // Polls every 10 ms for up to 1000 tries before failing with the count reached.
        for (int i = 0; proxy.sent.size() < sentInAll; i++) {
            assertTrue(i < 1000, "proxy sent " + proxy.sent.size());
            Thread.sleep(10);
        }
        // Waiting for tasks lets staff messages scheduled after the sends arrive before the caller
        // asserts.
        proxy.awaitTasks();
    }

    /** The Paper plugin's report packet (Alice on Mod for Spam, from lobby) in BungeeCord's Forward envelope to ALL. */
    private byte[] forwardedReport(int id, String details) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream(), message = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(payload), m = new DataOutputStream(message);
        p.writeInt(id);
        for (String s : List.of(alice.uuid.toString(), "Alice", mod.uuid.toString(), "Mod", "Spam")) p.writeUTF(s);
        p.writeBoolean(true);
        p.writeUTF(details);
        // The timestamp is written in seconds, not milliseconds.
        p.writeLong(System.currentTimeMillis() / 1000);
        p.writeUTF("OPEN");
        p.writeUTF("lobby");
        for (String s : List.of("Forward", "ALL", "reportplugin:report")) m.writeUTF(s);
        // The Forward envelope needs the payload length as a short ahead of the payload.
        m.writeShort(payload.size());
        payload.writeTo(m);
        return message.toByteArray();
    }
}
