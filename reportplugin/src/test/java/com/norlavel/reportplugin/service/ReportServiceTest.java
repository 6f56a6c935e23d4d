package com.norlavel.reportplugin.service;

import static org.junit.jupiter.api.Assertions.*;

import com.norlavel.reportplugin.config.PluginConfig;
import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.data.ReportRepository;
import com.norlavel.reportplugin.data.ReportStatus;
import com.norlavel.reportplugin.data.SqliteReportRepository;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

class ReportServiceTest {

    final UUID alice = UUID.randomUUID(), bob = UUID.randomUUID(), carol = UUID.randomUUID();
    ReportRepository repo;

    ReportService service(int cooldownSeconds) throws Exception {
        repo = new SqliteReportRepository(Files.createTempDirectory("service").toFile());
        repo.init();
        return new ReportService(repo, new PluginConfig(new FileConfiguration(
                Map.of("cooldown-seconds", cooldownSeconds, "duplicate-window-seconds", 300), null)));
    }

    ReportService.FileResult file(ReportService s, UUID reporter, UUID target, String reason, String details)
            throws Exception {
        return s.fileReport(reporter, "Alice", target, "Bob", reason, details);
    }

    @Test
    void filingRulesSelfCooldownAndSanitising() throws Exception {
        ReportService s = service(60);
        assertEquals("report-self", file(s, alice, alice, "Spam", null).messageKey());

        var ok = file(s, alice, bob, " &cSpam§l\u0007 ", "line1\nline2\t" + "x".repeat(600));
        assertTrue(ok.success());
        assertNull(ok.messageKey());
        Report stored = repo.getReportById(ok.report().getId());
        assertEquals(Map.of("{id}", String.valueOf(stored.getId())), ok.placeholders());
        assertEquals("Spam", stored.getReason());
        assertEquals(500, stored.getDetails().length());
        assertTrue(stored.getDetails().startsWith("line1\nline2x"));
        assertEquals(ReportStatus.OPEN, stored.getStatus());

        var cooling = file(s, alice, carol, "Spam", null);
        assertFalse(cooling.success());
        assertEquals("report-cooldown", cooling.messageKey());
        assertTrue(List.of("59", "60").contains(cooling.placeholders().get("{seconds}")));
        assertTrue(file(s, bob, carol, "Spam", null).success());
    }

    @Test
    void duplicateWithinTheWindowMergesDetails() throws Exception {
        ReportService s = service(0);
        var first = file(s, alice, bob, "Spam", null);
        var bare = file(s, alice, bob, "Spam", "  ");
        assertEquals("report-duplicate", bare.messageKey());
        assertEquals(first.report().getId(), bare.report().getId());
        assertNull(repo.getReportById(first.report().getId()).getDetails());

        file(s, alice, bob, "Spam", "first");
        file(s, alice, bob, "Spam", "second");
        assertEquals("first\n[Update] second", repo.getReportById(first.report().getId()).getDetails());
        assertEquals(1, repo.countReports(null));

        assertNotEquals(first.report().getId(), file(s, alice, bob, "Cheating", null).report().getId());
    }

    @Test
    void claimAndCloseFromEachStatus() throws Exception {
        ReportService s = service(0);
        int id = file(s, alice, bob, "Spam", null).report().getId();
        assertEquals("reports-not-found", s.claimReport(99, "Mod"));
        assertEquals("reports-not-found", s.closeReport(99, "Mod", null));

        assertNull(s.claimReport(id, "Mod"));
        assertEquals(ReportStatus.CLAIMED, s.getReport(id).getStatus());
        assertEquals("Mod", s.getReport(id).getClaimedBy());
        assertEquals("reports-claim-already", s.claimReport(id, "Other"));

        assertNull(s.closeReport(id, "Admin", "warned"));
        Report closed = s.getReport(id);
        assertEquals(List.of(ReportStatus.CLOSED, "Admin", "warned"),
                List.of(closed.getStatus(), closed.getResolvedBy(), closed.getResolutionNote()));
        assertNotNull(closed.getResolvedAt());
        assertEquals("reports-close-already", s.claimReport(id, "Mod"));
        assertEquals("reports-close-already", s.closeReport(id, "Mod", null));

        int open = file(s, carol, bob, "Spam", null).report().getId();
        assertNull(s.closeReport(open, "Admin", null));
        assertEquals(ReportStatus.CLOSED, s.getReport(open).getStatus());
    }

    @Test
    void pagesAreCountedFromOne() throws Exception {
        ReportService s = service(0);
        for (int i = 0; i < 5; i++) file(s, UUID.randomUUID(), bob, "R" + i, null);
        assertEquals(List.of("R4", "R3"), s.getReports(null, 1, 2).stream().map(Report::getReason).toList());
        assertEquals(List.of("R0"), s.getReports(null, 3, 2).stream().map(Report::getReason).toList());
        assertEquals(5, s.countReports(ReportStatus.OPEN));
    }
}
