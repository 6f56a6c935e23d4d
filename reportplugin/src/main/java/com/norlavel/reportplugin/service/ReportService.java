/*
 * Applies the rules for filing, claiming and closing reports on top of ReportRepository, and
 * returns message keys instead of sending messages itself. fileReport rejects self-reports and
 * reporters still on cooldown, and strips formatting and control characters. It then either merges
 * new details into a recent duplicate or creates a new report, and both paths restart the
 * reporter's cooldown. claimReport and closeReport return null on success, or a message key saying
 * why the change was refused. Cooldowns are held in memory only, in a concurrent map keyed by
 * reporter UUID.
 */
package com.norlavel.reportplugin.service;

import com.norlavel.reportplugin.config.PluginConfig;
import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.data.ReportRepository;
import com.norlavel.reportplugin.data.ReportStatus;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ReportService {

    private final ReportRepository repository;
    private final PluginConfig config;

    /**
     * Last filing time per reporter. It is cleared on restart, and entries are overwritten but
     * never removed.
     */
    private final Map<UUID, Instant> cooldowns = new ConcurrentHashMap<>();

    public ReportService(ReportRepository repository, PluginConfig config) {
        this.repository = repository;
        this.config = config;
    }

    /**
     * success is true for both a new report and a merged duplicate. The two cases differ in
     * messageKey, which is null for a new report and report-duplicate for a merge. report is null
     * only on failure.
     */
    public record FileResult(boolean success, String messageKey, Report report,
                              Map<String, String> placeholders) {
        public static FileResult ok(Report report, Map<String, String> placeholders) {
            return new FileResult(true, null, report, placeholders);
        }
        public static FileResult duplicate(Report report, Map<String, String> placeholders) {
            return new FileResult(true, "report-duplicate", report, placeholders);
        }
        public static FileResult fail(String messageKey, Map<String, String> placeholders) {
            return new FileResult(false, messageKey, null, placeholders);
        }
        public static FileResult fail(String messageKey) {
            return new FileResult(false, messageKey, null, Map.of());
        }
    }

    public FileResult fileReport(UUID reporterUuid, String reporterName,
                                  UUID targetUuid, String targetName,
                                  String reason, String details) throws Exception {
        if (reporterUuid.equals(targetUuid)) {
            return FileResult.fail("report-self");
        }

        Instant lastReport = cooldowns.get(reporterUuid);
        if (lastReport != null) {
            // Whole seconds are compared. For example, with a 60 s cooldown and a last report 45 s
            // ago, elapsed is 45 and remaining is 15, which becomes the {seconds} placeholder. A
            // cooldown of 0 never blocks.
            long elapsed = Instant.now().getEpochSecond() - lastReport.getEpochSecond();
            int cooldown = config.getCooldownSeconds();
            if (elapsed < cooldown) {
                long remaining = cooldown - elapsed;
                return FileResult.fail("report-cooldown",
                        Map.of("{seconds}", String.valueOf(remaining)));
            }
        }

        String sanitizedDetails = sanitize(details);
        // The reason is sanitized before the duplicate lookup, so the lookup compares the same
        // cleaned text that gets stored.
        String sanitizedReason = sanitize(reason);

        int dupeWindow = config.getDuplicateWindowSeconds();
        Report existing = repository.findDuplicate(reporterUuid, targetUuid, sanitizedReason, dupeWindow);
        if (existing != null) {
            // Blank or missing new details leave the existing report unchanged. Otherwise they are
            // appended after a "[Update]" line. Existing details "fly" plus new details "speed"
            // become "fly\n[Update] speed".
            if (sanitizedDetails != null && !sanitizedDetails.isBlank()) {
                String combined = existing.getDetails() == null
                        ? sanitizedDetails
                        : existing.getDetails() + "\n[Update] " + sanitizedDetails;
                existing.setDetails(combined);
                repository.updateReport(existing);
            }
            // A duplicate still restarts the cooldown, just as a new report does.
            cooldowns.put(reporterUuid, Instant.now());
            return FileResult.duplicate(existing,
                    Map.of("{id}", String.valueOf(existing.getId())));
        }

        Report report = new Report();
        report.setReporterUuid(reporterUuid);
        report.setReporterName(reporterName);
        report.setTargetUuid(targetUuid);
        report.setTargetName(targetName);
        report.setReason(sanitizedReason);
        report.setDetails(sanitizedDetails);

        // The id shown to the player is read from the report after createReport.
        repository.createReport(report);
        cooldowns.put(reporterUuid, Instant.now());

        return FileResult.ok(report, Map.of("{id}", String.valueOf(report.getId())));
    }

    public String claimReport(int reportId, String claimerName) throws Exception {
        Report report = repository.getReportById(reportId);
        if (report == null) return "reports-not-found";
        // CLOSED is checked before CLAIMED, so claiming a closed report reports it as closed.
        if (report.getStatus() == ReportStatus.CLOSED) return "reports-close-already";
        if (report.getStatus() == ReportStatus.CLAIMED) return "reports-claim-already";

        report.setStatus(ReportStatus.CLAIMED);
        report.setClaimedBy(claimerName);
        repository.updateReport(report);
        return null; // success
    }

    public String closeReport(int reportId, String resolverName,
                               String note) throws Exception {
        Report report = repository.getReportById(reportId);
        if (report == null) return "reports-not-found";
        // Both OPEN and CLAIMED reports can be closed directly. A null note is stored as given.
        if (report.getStatus() == ReportStatus.CLOSED) return "reports-close-already";

        report.setStatus(ReportStatus.CLOSED);
        report.setResolvedBy(resolverName);
        report.setResolutionNote(note);
        report.setResolvedAt(Instant.now());
        repository.updateReport(report);
        return null; // success
    }

    public Report getReport(int id) throws Exception {
        return repository.getReportById(id);
    }

    public List<Report> getReports(ReportStatus status, int page, int pageSize) throws Exception {
        // Converts a 1-based page into an offset. For example, page 2 with size 10 gives offset
        // 10, and page 1 gives 0. A null status is passed through to the repository.
        return repository.getReportsByStatus(status, pageSize, (page - 1) * pageSize);
    }

    public int countReports(ReportStatus status) throws Exception {
        return repository.countReports(status);
    }

    private String sanitize(String input) {
        if (input == null) return null;
        // Removes a § or & followed by a formatting code character. It then removes control
        // characters other than newline, trims, and cuts the result to 500 characters. For
        // example, "&aHello\t" becomes "Hello". Newlines survive, so merged details keep their
        // line breaks.
        String cleaned = input.replaceAll("[§&][0-9a-fk-orA-FK-OR]", "");
        cleaned = cleaned.replaceAll("[\\p{Cntrl}&&[^\n]]", "");
        cleaned = cleaned.trim();
        if (cleaned.length() > 500) cleaned = cleaned.substring(0, 500);
        return cleaned;
    }
}
