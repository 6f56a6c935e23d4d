/*
 * Stores player reports in one SQL table through a single JDBC connection that init opens and
 * close releases, while each subclass supplies only the connection and the id column's definition.
 * Every public method is synchronized on the repository, so statements never run at the same time
 * on the shared connection. Writes bind values through bindFields, which follows the column order
 * in COLUMNS. Reads turn rows back into Report objects through readAll. init must run before any
 * other call, because it sets the connection the others use.
 */
package com.norlavel.reportplugin.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The report table and its queries, shared by the SQLite and MySQL repositories so that servers and the
 * proxy can share one database. Calls are serialised on the one connection.
 */
public abstract class JdbcReportRepository implements ReportRepository {

    /**
     * Parameters are bound by position, so this order must match bindFields and the SET list in
     * updateReport. The id is left out, and each insert or select puts it first itself.
     */
    private static final String COLUMNS = "reporter_uuid, reporter_name, target_uuid, target_name, reason, details, "
            + "status, created_at, claimed_by, resolved_by, resolution_note, resolved_at, origin_server";

    /**
     * Null until init runs, and set back to null by close.
     */
    private Connection connection;

    /** Opens the connection to the database. */
    protected abstract Connection connect() throws SQLException, ClassNotFoundException;

    /** The id column's definition, which is the only difference between the two dialects. */
    protected abstract String idColumn();

    /**
     * The table is created only if it is absent, and an existing table is left unchanged, so a
     * column added here would not reach a database created earlier.
     */
    @Override
    public synchronized void init() throws Exception {
        connection = connect();
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS reports ("
                    + idColumn() + ", "
                    + "reporter_uuid VARCHAR(36) NOT NULL, reporter_name VARCHAR(64) NOT NULL, "
                    + "target_uuid VARCHAR(36) NOT NULL, target_name VARCHAR(64) NOT NULL, "
                    + "reason VARCHAR(512) NOT NULL, details TEXT, status VARCHAR(16) NOT NULL, "
                    + "created_at BIGINT NOT NULL, claimed_by VARCHAR(64), resolved_by VARCHAR(64), "
                    + "resolution_note TEXT, resolved_at BIGINT, origin_server VARCHAR(64))");
        }
    }

    /** Stores the report; an id already set (a report from another server) is kept, else the new id is set. */
    @Override
    public synchronized void createReport(Report report) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO reports (id, " + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            // A null id lets the database's auto-increment choose one, while a positive id is
            // written as given.
            ps.setObject(1, report.getId() > 0 ? report.getId() : null);
            bindFields(ps, report, 2);
            ps.executeUpdate();
            // Keys are read only when the database chose the id. If it assigns 5, the same Report
            // object now has id 5.
            if (report.getId() <= 0) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) report.setId(keys.getInt(1));
                }
            }
        }
    }

    @Override
    public synchronized Report getReportById(int id) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("SELECT id, " + COLUMNS + " FROM reports WHERE id = ?")) {
            ps.setInt(1, id);
            List<Report> found = readAll(ps);
            // Returns null when no row has the id; because id is the primary key, at most one row
            // can match.
            return found.isEmpty() ? null : found.get(0);
        }
    }

    /** A null status means every status; newest first. */
    @Override
    public synchronized List<Report> getReportsByStatus(ReportStatus status, int limit, int offset) throws Exception {
        // The status filter and its parameter are added together, so the LIMIT and OFFSET indexes
        // shift by one: they are 2 and 3 with a status, and 1 and 2 without. id DESC breaks ties
        // between reports created in the same millisecond, which keeps the order of pages fixed.
        try (PreparedStatement ps = connection.prepareStatement("SELECT id, " + COLUMNS + " FROM reports"
                + (status != null ? " WHERE status = ?" : "") + " ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?")) {
            int i = 1;
            if (status != null) ps.setString(i++, status.name());
            ps.setInt(i++, limit);
            ps.setInt(i, offset);
            return readAll(ps);
        }
    }

    @Override
    public synchronized int countReports(ReportStatus status) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*) FROM reports"
                + (status != null ? " WHERE status = ?" : ""))) {
            if (status != null) ps.setString(1, status.name());
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) returns a row even for an empty table, so the 0 fallback is only used
                // when the result set has no row.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    @Override
    public synchronized void updateReport(Report report) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("UPDATE reports SET reporter_uuid = ?, "
                + "reporter_name = ?, target_uuid = ?, target_name = ?, reason = ?, details = ?, status = ?, "
                + "created_at = ?, claimed_by = ?, resolved_by = ?, resolution_note = ?, resolved_at = ?, "
                + "origin_server = ? WHERE id = ?")) {
            // bindFields fills parameters 1 to 13 and returns 14, the index of the WHERE id
            // placeholder. Every column is overwritten, created_at included.
            ps.setInt(bindFields(ps, report, 1), report.getId());
            ps.executeUpdate();
        }
    }

    /** The newest report by this reporter on this target for this reason within the window that is not CLOSED. */
    @Override
    public synchronized Report findDuplicate(UUID reporterUuid, UUID targetUuid, String reason, int windowSeconds)
            throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("SELECT id, " + COLUMNS + " FROM reports "
                + "WHERE reporter_uuid = ? AND target_uuid = ? AND reason = ? AND created_at >= ? AND status <> ? "
                + "ORDER BY created_at DESC, id DESC LIMIT 1")) {
            ps.setString(1, reporterUuid.toString());
            ps.setString(2, targetUuid.toString());
            ps.setString(3, reason);
            // The cutoff is in epoch milliseconds, like created_at. For a 60-second window at
            // 1,000,000 ms it is 940,000, so reports created at or after that time match.
            ps.setLong(4, Instant.now().minusSeconds(windowSeconds).toEpochMilli());
            // OPEN and CLAIMED reports still count as duplicates; only CLOSED ones are skipped.
            ps.setString(5, ReportStatus.CLOSED.name());
            List<Report> found = readAll(ps);
            return found.isEmpty() ? null : found.get(0);
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException ignored) {
        }
        // Cleared even when closing throws, because that exception is ignored.
        connection = null;
    }

    /** Binds every field but the id from parameter {@code i} on; returns the next parameter's index. */
    private static int bindFields(PreparedStatement ps, Report r, int i) throws SQLException {
        ps.setString(i++, r.getReporterUuid().toString());
        ps.setString(i++, r.getReporterName());
        ps.setString(i++, r.getTargetUuid().toString());
        ps.setString(i++, r.getTargetName());
        ps.setString(i++, r.getReason());
        ps.setString(i++, r.getDetails());
        ps.setString(i++, r.getStatus().name());
        // Instants are stored as epoch milliseconds in BIGINT columns, so precision below a
        // millisecond is dropped and findDuplicate can compare created_at as a number.
        ps.setLong(i++, r.getCreatedAt().toEpochMilli());
        ps.setString(i++, r.getClaimedBy());
        ps.setString(i++, r.getResolvedBy());
        ps.setString(i++, r.getResolutionNote());
        // setObject with null writes SQL NULL, and readAll turns that back into a null resolvedAt.
        ps.setObject(i++, r.getResolvedAt() != null ? r.getResolvedAt().toEpochMilli() : null);
        ps.setString(i++, r.getOriginServer());
        return i;
    }

    private static List<Report> readAll(PreparedStatement ps) throws SQLException {
        List<Report> reports = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Report r = new Report();
                r.setId(rs.getInt("id"));
                r.setReporterUuid(UUID.fromString(rs.getString("reporter_uuid")));
                r.setReporterName(rs.getString("reporter_name"));
                r.setTargetUuid(UUID.fromString(rs.getString("target_uuid")));
                r.setTargetName(rs.getString("target_name"));
                r.setReason(rs.getString("reason"));
                r.setDetails(rs.getString("details"));
                // valueOf needs the exact enum name, which matches because bindFields stores
                // status.name().
                r.setStatus(ReportStatus.valueOf(rs.getString("status")));
                r.setCreatedAt(Instant.ofEpochMilli(rs.getLong("created_at")));
                r.setClaimedBy(rs.getString("claimed_by"));
                r.setResolvedBy(rs.getString("resolved_by"));
                r.setResolutionNote(rs.getString("resolution_note"));
                // getLong returns 0 for SQL NULL, so wasNull is checked straight after it to tell
                // an unresolved report apart from one resolved at epoch 0.
                long resolvedAt = rs.getLong("resolved_at");
                r.setResolvedAt(rs.wasNull() ? null : Instant.ofEpochMilli(resolvedAt));
                r.setOriginServer(rs.getString("origin_server"));
                reports.add(r);
            }
        }
        return reports;
    }
}
