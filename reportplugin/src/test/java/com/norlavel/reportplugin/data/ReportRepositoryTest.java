/*
 * Runs one set of repository checks against two stores: a SQLite repository in a new temporary
 * folder, and a MySQL-protocol database reached through REPORTPLUGIN_MYSQL_* variables. Each
 * parameterized test gets both names from stores, opens a new repository through open, builds
 * reports with report, and closes the repository at the end. The checks cover assigned and kept
 * ids, a full update round trip, counting and newest-first paging by status, and duplicate lookup.
 * The mysql run needs a reachable server.
 */
package com.norlavel.reportplugin.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** The repository rules, against SQLite and against the MariaDB named by REPORTPLUGIN_MYSQL_* (see README). */
class ReportRepositoryTest {

    /**
     * Returns the variable REPORTPLUGIN_MYSQL_<name>, or def when it is unset; for example,
     * env("PORT", "3306") gives "3306" unless REPORTPLUGIN_MYSQL_PORT is set.
     */
    static String env(String name, String def) {
        String value = System.getenv("REPORTPLUGIN_MYSQL_" + name);
        return value != null ? value : def;
    }

    static Stream<String> stores() {
        return Stream.of("sqlite", "mysql");
    }

    static ReportRepository open(String store) throws Exception {
        ReportRepository repo;
        if (store.equals("sqlite")) {
            // Each SQLite run gets its own new folder, so runs share no folder.
            File dir = Files.createTempDirectory("reports").toFile();
            repo = new SqliteReportRepository(dir);
        } else {
            String host = env("HOST", "127.0.0.1"), port = env("PORT", "3306"), db = env("DATABASE", "reportplugin_test");
            String user = env("USER", "reportplugin"), password = env("PASSWORD", "reportplugin");
            // The table is dropped on a separate connection, which closes before the repository
            // opens, so no rows from earlier runs reach the test.
            try (var c = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + db, user, password)) {
                c.createStatement().executeUpdate("DROP TABLE IF EXISTS reports");
            }
            // A PORT value that is not a number fails here with NumberFormatException.
            repo = new MysqlReportRepository(host, Integer.parseInt(port), db, user, password);
        }
        // init runs before the repository is returned, because every test calls it at once.
        repo.init();
        return repo;
    }

    /**
     * Sets only the reporter, the target and the reason; id, status and creation time keep
     * Report's defaults, which the tests expect the store to fill in.
     */
    static Report report(UUID reporter, UUID target, String reason) {
        Report r = new Report();
        r.setReporterUuid(reporter);
        r.setReporterName("Alice");
        r.setTargetUuid(target);
        r.setTargetName("Bob");
        r.setReason(reason);
        return r;
    }

    @ParameterizedTest
    @MethodSource("stores")
    void createKeepsOrAssignsIdsAndUpdateWritesEveryField(String store) throws Exception {
        ReportRepository repo = open(store);
        Report fresh = report(UUID.randomUUID(), UUID.randomUUID(), "Spam");
        // No id is set, so createReport must write a positive id back into the same object.
        repo.createReport(fresh);
        assertTrue(fresh.getId() > 0);
        Report remote = report(UUID.randomUUID(), UUID.randomUUID(), "Cheating");
        // A preset id must be stored as given, not replaced.
        remote.setId(42);
        repo.createReport(remote);
        assertEquals(42, remote.getId());
        assertNull(repo.getReportById(7));

        Report read = repo.getReportById(fresh.getId());
        assertEquals(ReportStatus.OPEN, read.getStatus());
        assertEquals(fresh.getTargetUuid(), read.getTargetUuid());
        assertNull(read.getDetails());
        assertNull(read.getResolvedAt());

        read.setDetails("more");
        read.setStatus(ReportStatus.CLOSED);
        read.setClaimedBy("Mod");
        read.setResolvedBy("Admin");
        read.setResolutionNote("banned");
        // The assert below expects this instant back unchanged.
        read.setResolvedAt(Instant.ofEpochMilli(1_700_000_000_000L));
        read.setOriginServer("lobby");
        repo.updateReport(read);
        Report again = repo.getReportById(fresh.getId());
        // Comparing two lists checks all seven fields in one assert, pairing them by position.
        assertEquals(List.of("more", ReportStatus.CLOSED, "Mod", "Admin", "banned", read.getResolvedAt(), "lobby"),
                List.of(again.getDetails(), again.getStatus(), again.getClaimedBy(), again.getResolvedBy(),
                        again.getResolutionNote(), again.getResolvedAt(), again.getOriginServer()));
        repo.close();
    }

    @ParameterizedTest
    @MethodSource("stores")
    void listsNewestFirstByStatusWithPaging(String store) throws Exception {
        ReportRepository repo = open(store);
        for (int i = 0; i < 5; i++) {
            Report r = report(UUID.randomUUID(), UUID.randomUUID(), "R" + i);
            // Creation times run from 1000 to 1004 seconds, so newest first gives R4, R3, R2, R1,
            // R0.
            r.setCreatedAt(Instant.ofEpochSecond(1000 + i));
            // i = 1 and i = 3 are claimed, which gives the CLAIMED count of 2 and leaves three
            // OPEN.
            if (i % 2 == 1) r.setStatus(ReportStatus.CLAIMED);
            repo.createReport(r);
        }
        assertEquals(5, repo.countReports(null));
        assertEquals(2, repo.countReports(ReportStatus.CLAIMED));
        assertEquals(0, repo.countReports(ReportStatus.CLOSED));
        assertEquals(List.of("R4", "R3"), reasons(repo.getReportsByStatus(null, 2, 0)));
        // Offset 4 skips R4 to R1, so a page of 2 holds only R0.
        assertEquals(List.of("R0"), reasons(repo.getReportsByStatus(null, 2, 4)));
        assertEquals(List.of("R3", "R1"), reasons(repo.getReportsByStatus(ReportStatus.CLAIMED, 10, 0)));
        repo.close();
    }

    @ParameterizedTest
    @MethodSource("stores")
    void findDuplicateTakesTheNewestOpenMatchWithinTheWindow(String store) throws Exception {
        ReportRepository repo = open(store);
        UUID alice = UUID.randomUUID(), bob = UUID.randomUUID();
        Report old = report(alice, bob, "Spam");
        // Ten minutes old is outside the 300-second window, so there is no match.
        old.setCreatedAt(Instant.now().minusSeconds(600));
        repo.createReport(old);
        assertNull(repo.findDuplicate(alice, bob, "Spam", 300));

        Report older = report(alice, bob, "Spam");
        older.setCreatedAt(Instant.now().minusSeconds(10));
        repo.createReport(older);
        Report newer = report(alice, bob, "Spam");
        // newer keeps the default creation time, which the test expects to be later than older's
        // ten seconds back.
        repo.createReport(newer);
        assertEquals(newer.getId(), repo.findDuplicate(alice, bob, "Spam", 300).getId());
        assertNull(repo.findDuplicate(alice, bob, "Cheating", 300));
        // Swapping reporter and target gives no match, so the direction of the report counts.
        assertNull(repo.findDuplicate(bob, alice, "Spam", 300));

        // A closed report no longer matches, so the lookup falls back to older, which is still
        // open and inside the window.
        newer.setStatus(ReportStatus.CLOSED);
        repo.updateReport(newer);
        assertEquals(older.getId(), repo.findDuplicate(alice, bob, "Spam", 300).getId());
        repo.close();
    }

    private static List<String> reasons(List<Report> reports) {
        // Keeps the repository's order, so the asserts also check the sort.
        return reports.stream().map(Report::getReason).toList();
    }
}
