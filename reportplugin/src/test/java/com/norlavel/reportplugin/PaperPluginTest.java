package com.norlavel.reportplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.data.ReportStatus;
import com.norlavel.reportplugin.network.ReportPacket;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.ChatColor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.paper.Chest;
import stubs.paper.PaperServer;
import stubs.paper.Sender;
import stubs.paper.StandinPlayer;

/** The Paper plugin's jobs, loaded from target/classes by the Paper stand-in server, on SQLite in a temp folder. */
class PaperPluginTest {
    @TempDir
    Path dir;
    PaperServer server;
    /**
     * Collects every server log line so a test can assert on shutdown messages after stop.
     */
    final List<String> log = new ArrayList<>();

    /** Starts a server whose config.yml is the bundled one with the given (from, to) replacements. */
    void start(String... edits) throws Exception {
        String yml = Files.readString(Path.of("target/classes/config.yml"));
        // edits are read as consecutive (from, to) pairs.
        for (int i = 0; i < edits.length; i += 2) {
            // Each from-text must occur in the bundled config, so a changed default makes the test
            // fail instead of silently leaving the setting unedited.
            assertTrue(yml.contains(edits[i]), edits[i]);
            yml = yml.replace(edits[i], edits[i + 1]);
        }
        Path data = Files.createDirectories(dir.resolve("plugins/ReportPlugin"));
        // With no edits nothing is written, so the plugin must create config.yml itself. The first
        // test checks this.
        if (edits.length > 0) Files.writeString(data.resolve("config.yml"), yml);
        server = new PaperServer(dir.toFile());
        server.setLog(log::add);
        server.loadPlugin(new File("target/classes"));
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /** The replies to the line (earlier messages dropped). */
    List<String> run(Sender sender, String line) {
        // Drains earlier messages so only the replies caused by this command are returned.
        sender.take();
        server.command(sender, line);
        return sender.take();
    }

    static String name(Chest chest, int slot) {
        // Colour codes are stripped so names compare as plain text.
        return ChatColor.stripColor(chest.getItem(slot).getItemMeta().getDisplayName());
    }

    @Test
    void enableSavesConfigRegistersCommandsAndDisableClosesStorage() throws Exception {
        start();
        // config.yml exists although start() wrote none, which shows the plugin saved its default
        // on enable.
        assertTrue(Files.isRegularFile(dir.resolve("plugins/ReportPlugin/config.yml")));
        StandinPlayer alice = server.join("Alice", false);
        server.join("Bob", false);
        assertEquals(List.of("Thank you! Your report #1 has been filed."), run(alice, "/rep Bob Spam"));
        // Completing "re" lists the alias rep next to report.
        assertEquals(List.of("rep", "report"), server.complete(alice, "re"));
        server.stop();
        server = null;
        // The disable line appears only after stop, when the plugin has shut down.
        assertTrue(log.contains("[INFO] [ReportPlugin] ReportPlugin disabled."), log.toString());
    }

    @Test
    void reportTextPathAnswersAndNotifiesStaff() throws Exception {
        start();
        StandinPlayer alice = server.join("Alice", false);
        StandinPlayer bob = server.join("Bob", false);
        StandinPlayer mod = server.join("Mod", false, "report.staff");
        // A player with report.immune, used below as a target that cannot be reported.
        server.join("Vip", false, "report.immune");
        assertEquals(List.of("Thank you! Your report #1 has been filed."), run(alice, "report Bob \"Cheating\" fly hack"));
        assertEquals(List.of("[Report] Alice reported Bob for Cheating (ID: #1)"), mod.take());
        assertEquals(List.of(), bob.take());
        // The default cooldown is still active here, so the reporter's second report is refused
        // with a wait message.
        assertTrue(run(alice, "report Mod Spam").get(0).startsWith("Please wait "));
        // The unknown-player and immune-target replies come even while the reporter is on
        // cooldown, so those checks are not blocked by the cooldown.
        assertEquals(List.of("That player has never played on this server."), run(alice, "report Nobody Spam"));
        assertEquals(List.of("That player cannot be reported."), run(alice, "report Vip Spam"));
        assertEquals(List.of("You cannot report yourself."), run(bob, "report Bob Spam"));
        assertEquals(List.of("This command can only be used by players."),
                run(server.getConsoleSender(), "report Bob Spam"));
        // None of the refused reports reached staff.
        assertEquals(List.of(), mod.take());
    }

    @Test
    void duplicateReportIsMergedAndStillAnnounced() throws Exception {
        // Cooldown 0 so the second report is judged as a duplicate rather than blocked by the
        // cooldown.
        start("cooldown-seconds: 60", "cooldown-seconds: 0");
        StandinPlayer alice = server.join("Alice", false);
        server.join("Bob", false);
        StandinPlayer mod = server.join("Mod", false, "report.staff");
        run(alice, "report Bob Cheating fly");
        assertEquals(List.of("You already reported this player for that reason (report #1); it has been updated."),
                run(alice, "report Bob Cheating speed"));
        // Staff receive two notices, one for the new report and one for the merged duplicate.
        assertEquals(2, mod.take().size());
        // The merged details appear in the view as two lines.
        assertTrue(run(mod, "reports view 1").contains("Details:  fly\n[Update] speed"));
    }

    @Test
    void reportChestFilesTheClickedReasonAndIsOffWhenGuiDisabled() throws Exception {
        start();
        StandinPlayer alice = server.join("Alice", false);
        server.join("Bob", false);
        StandinPlayer mod = server.join("Mod", false, "report.staff");
        // With no reason given and the GUI enabled, the command opens the reason chest and sends
        // no chat reply.
        assertEquals(List.of(), run(alice, "report Bob"));
        Chest chest = alice.getOpenChest();
        assertEquals("Report Bob", ChatColor.stripColor(chest.getTitle()));
        // Slot 2 of the reason chest holds the Spam reason.
        assertEquals("Spam", name(chest, 2));
        server.click(alice, 2);
        assertEquals(List.of("Thank you! Your report #1 has been filed."), alice.take());
        assertEquals(List.of("[Report] Alice reported Bob for Spam (ID: #1)"), mod.take());
        // After filing, the chest is closed and the clicked item was not left on the cursor.
        assertNull(alice.getOpenChest());
        assertNull(alice.getItemOnCursor());

        server.stop();
        // Restart with the GUI off, so the same command falls back to a usage message.
        start("gui:\n  enabled: true", "gui:\n  enabled: false");
        alice = server.join("Alice", false);
        assertEquals(List.of("Usage: /report <player> <reason>"), run(alice, "report Bob"));
        assertNull(alice.getOpenChest());
    }

    @Test
    void tabCompletesPlayersQuotedReasonsAndStatuses() throws Exception {
        start();
        StandinPlayer alice = server.join("Alice", false);
        server.join("Bob", false);
        StandinPlayer mod = server.join("Mod", false, "report.staff");
        assertEquals(List.of("Alice", "Bob", "Mod"), server.complete(alice, "report "));
        assertEquals(List.of("Bob"), server.complete(alice, "report b"));
        // Reason suggestions are quoted, matching the quoted form the report command accepts.
        assertEquals(List.of("\"Cheating\""), server.complete(alice, "report Bob ch"));
        // Status names complete in lower case and are filtered by prefix.
        assertEquals(List.of("claimed", "closed"), server.complete(mod, "reports list c"));
        assertEquals(List.of("claimed", "closed", "open"), server.complete(mod, "reports gui "));
        // A player without report.staff gets no suggestions for reports.
        assertEquals(List.of(), server.complete(alice, "reports "));
    }

    @Test
    void listFiltersByStatusPagesAndClampsPages() throws Exception {
        start("cooldown-seconds: 60", "cooldown-seconds: 0");
        StandinPlayer alice = server.join("Alice", false);
        server.join("Bob", false);
        StandinPlayer mod = server.join("Mod", false, "report.staff");
        // Cooldown 0 lets twelve reports go through one after another, as #1 to #12.
        for (int i = 1; i <= 12; i++) run(alice, "report Bob R" + i);
        run(mod, "reports claim 3");
        List<String> page1 = run(mod, "reports list");
        // One header plus ten entries, so a page holds ten reports. Entries are newest first,
        // which puts #12 at the top.
        assertEquals(11, page1.size());
        assertEquals("--- Reports: ALL (page 1/2) ---", page1.get(0));
        assertEquals("#12 Bob by Alice: R12 [OPEN]", page1.get(1));
        // Eleven reports are still OPEN, which makes two pages of ten. Asking for page 7 is
        // clamped to page 2, which holds only the oldest, #1.
        assertEquals(List.of("--- Reports: OPEN (page 2/2) ---", "#1 Bob by Alice: R1 [OPEN]"),
                run(mod, "reports list open 7"));
        assertEquals(List.of("--- Reports: CLAIMED (page 1/1) ---", "#3 Bob by Alice: R3 [CLAIMED]"),
                run(mod, "reports list claimed"));
        assertEquals(List.of("--- Reports: CLOSED (page 1/1) ---", "No CLOSED reports."), run(mod, "reports list closed"));
    }

    @Test
    void viewShowsEveryFieldWithNaAndNotFound() throws Exception {
        start();
        StandinPlayer alice = server.join("Alice", false);
        server.join("Bob", false);
        StandinPlayer mod = server.join("Mod", false, "report.staff");
        run(alice, "report Bob Spam");
        List<String> view = run(mod, "reports view 1");
        assertEquals(List.of("--- Report #1 ---", "Reporter: Alice", "Target:   Bob", "Reason:   Spam", "Details:  N/A",
                "Status:   OPEN"), view.subList(0, 6));
        // The filing time is printed as yyyy-MM-dd HH:mm:ss.
        assertTrue(view.get(6).matches("Filed:    \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), view.get(6));
        // An open report has no resolver, note or resolved time, so the view stops at seven lines.
        assertEquals(7, view.size());
        assertEquals(List.of("Report #9 was not found."), run(mod, "reports view 9"));
    }

    @Test
    void claimAndItsErrors() throws Exception {
        start();
        StandinPlayer alice = server.join("Alice", false);
        server.join("Bob", false);
        StandinPlayer mod = server.join("Mod", false, "report.staff");
        StandinPlayer helper = server.join("Helper", false, "report.staff");
        run(alice, "report Bob Spam");
        assertEquals(List.of("You claimed report #1."), run(mod, "reports claim 1"));
        // The refusal names the current claimer, filled into {claimer}.
        assertEquals(List.of("Report #1 is already claimed by Mod."), run(helper, "reports claim 1"));
        assertEquals(List.of("Report #2 was not found."), run(helper, "reports claim 2"));
        run(mod, "reports close 1");
        // A closed report reports as closed, not as claimed, because the service checks CLOSED
        // first.
        assertEquals(List.of("Report #1 is already closed."), run(helper, "reports claim 1"));
    }

    @Test
    void closeWithNoteRecordsResolver() throws Exception {
        start();
        StandinPlayer alice = server.join("Alice", false);
        server.join("Bob", false);
        StandinPlayer mod = server.join("Mod", false, "report.staff");
        run(alice, "report Bob Spam");
        // Everything after the id becomes the note, commas and "#7" included.
        assertEquals(List.of("Report #1 has been closed."), run(mod, "reports close 1 warned, see #7"));
        List<String> view = run(server.getConsoleSender(), "reports view 1");
        assertTrue(view.containsAll(List.of("Status:   CLOSED", "Resolved by: Mod", "Note:     warned, see #7")), view.toString());
        // Closing adds the resolved time as the last line of the view.
        assertTrue(view.get(view.size() - 1).startsWith("Resolved:  "));
        assertEquals(List.of("Report #1 is already closed."), run(mod, "reports close 1"));
    }

    @Test
    void guiClickClaimsThenCloses() throws Exception {
        start();
        server.join("Alice", false);
        StandinPlayer bob = server.join("Bob", false);
        StandinPlayer mod = server.join("Mod", false, "report.staff");
        run(bob, "report Alice Spam");
        assertEquals(List.of(), run(mod, "reports gui open"));
        Chest chest = mod.getOpenChest();
        assertEquals("Reports: OPEN", ChatColor.stripColor(chest.getTitle()));
        assertEquals("#1 Alice", name(chest, 0));
        server.click(mod, 0);
        assertEquals(List.of("You claimed report #1."), mod.take());
        // After the claim the OPEN chest reloads with no entries, so slot 0 is empty.
        assertNull(mod.getOpenChest().getItem(0));
        run(mod, "reports gui");
        // The unfiltered chest shows the now-claimed report in slot 0, and a click on it closes
        // it.
        server.click(mod, 0);
        assertEquals(List.of("Report #1 has been closed."), mod.take());
        assertTrue(run(mod, "reports view 1").contains("Status:   CLOSED"));
        assertNull(mod.getItemOnCursor());
    }

    /** Job 11: a report goes out in a Forward to ALL; one forwarded from another server is stored unless held or own. */
    @Test
    void crossServerForwardsReportsAndStoresReceivedOnes() throws Exception {
        // Turns on cross-server mode and names this server A, so packets whose origin is A count
        // as its own.
        start("cross-server-enabled: false\n  server-name: \"server\"", "cross-server-enabled: true\n  server-name: \"A\"");
        List<byte[]> sent = new ArrayList<>();
        // Captures every outgoing plugin message so its bytes can be checked.
        server.setPluginMessageSink((player, channel, message) -> sent.add(message));
        StandinPlayer alice = server.join("Alice", false), mod = server.join("Mod", false, "report.staff");
        run(alice, "report Mod Spam fly");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.get(0)));
        // The outgoing message is a BungeeCord Forward to ALL on the report sub-channel, followed
        // by a short length and the payload.
        assertEquals(List.of("Forward", "ALL", ReportPacket.SUBCHANNEL), List.of(in.readUTF(), in.readUTF(), in.readUTF()));
        // The payload round-trips through ReportPacket, giving a report that can be altered and
        // sent back in.
        Report report = ReportPacket.deserialize(in.readNBytes(in.readShort()));
        mod.take();
        // A new id makes the report look like one filed elsewhere.
        report.setId(7);
        receive(report, "B");
        assertEquals(List.of("[Report] Alice reported Mod for Spam (ID: #7) [from another server]"), mod.take());
        report.setDetails("changed");
        receive(report, "B");
        // A second packet with an id already stored is announced again but not stored again, so
        // the view keeps the first details, fly.
        assertEquals(1, mod.take().size(), "one already held is only announced");
        assertTrue(run(mod, "reports view 7").contains("Details:  fly"));
        report.setId(8);
        receive(report, "A");
        // A packet whose origin is this server's own name is neither stored nor answered.
        assertEquals(List.of("Report #8 was not found."), run(mod, "reports view 8"), "own origin skipped");
        report.setId(9);
        report.setStatus(ReportStatus.CLOSED);
        // A received report keeps the status it was sent with, here CLOSED.
        receive(report, "B");
        assertTrue(run(mod, "reports view 9").contains("Status:   CLOSED"));
    }

    /** The report as BungeeCord delivers another server's Forward: sub-channel, length, payload. */
    void receive(Report report, String origin) throws Exception {
        byte[] payload = ReportPacket.serialize(report, origin);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(ReportPacket.SUBCHANNEL);
        // The payload length is written as a short ahead of the bytes.
        out.writeShort(payload.length);
        out.write(payload);
        server.receivePluginMessage("BungeeCord", bytes.toByteArray());
        server.await();
    }
}
