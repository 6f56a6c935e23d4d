/*
 * Holds one report's fields as a plain mutable bean. The repository fills it from a row and writes
 * it back column by column, and the Discord classes read it to build messages. The defaults make a
 * new object an OPEN report created now with id 0, and readAll overwrites them with the stored
 * values.
 */
package com.norlavel.reportplugin.data;

import java.time.Instant;
import java.util.UUID;

/** One player report. A new report is OPEN and stamped with the current time; id 0 means not stored yet. */
public class Report {

    /**
     * Stays 0 until the report is stored. createReport treats any value of 0 or less as unset and
     * lets the database assign the id.
     */
    private int id;
    private UUID reporterUuid;
    private String reporterName;
    private UUID targetUuid;
    private String targetName;
    private String reason;
    private String details;
    private ReportStatus status = ReportStatus.OPEN;
    /**
     * The time is taken when the object is built, not when it is stored, and findDuplicate's
     * window is measured against this value.
     */
    private Instant createdAt = Instant.now();
    private String claimedBy;
    private String resolvedBy;
    private String resolutionNote;
    /**
     * Null while the report is unresolved, and stored as SQL NULL.
     */
    private Instant resolvedAt;
    private String originServer;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getReporterUuid() { return reporterUuid; }
    public void setReporterUuid(UUID reporterUuid) { this.reporterUuid = reporterUuid; }
    public String getReporterName() { return reporterName; }
    public void setReporterName(String reporterName) { this.reporterName = reporterName; }
    public UUID getTargetUuid() { return targetUuid; }
    public void setTargetUuid(UUID targetUuid) { this.targetUuid = targetUuid; }
    public String getTargetName() { return targetName; }
    public void setTargetName(String targetName) { this.targetName = targetName; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public String getDetails() { return details; }
    public void setDetails(String details) { this.details = details; }
    public ReportStatus getStatus() { return status; }
    public void setStatus(ReportStatus status) { this.status = status; }
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
    public String getClaimedBy() { return claimedBy; }
    public void setClaimedBy(String claimedBy) { this.claimedBy = claimedBy; }
    public String getResolvedBy() { return resolvedBy; }
    public void setResolvedBy(String resolvedBy) { this.resolvedBy = resolvedBy; }
    public String getResolutionNote() { return resolutionNote; }
    public void setResolutionNote(String resolutionNote) { this.resolutionNote = resolutionNote; }
    public Instant getResolvedAt() { return resolvedAt; }
    public void setResolvedAt(Instant resolvedAt) { this.resolvedAt = resolvedAt; }
    public String getOriginServer() { return originServer; }
    public void setOriginServer(String originServer) { this.originServer = originServer; }
}
