/*
 * Declares the storage contract for reports: setup and shutdown, creating and updating, lookup by
 * id, paging and counting by status, and a duplicate check for one reporter, target and reason.
 */
package com.norlavel.reportplugin.data;

import java.util.List;
import java.util.UUID;

public interface ReportRepository {

    void init() throws Exception;

    void createReport(Report report) throws Exception;

    Report getReportById(int id) throws Exception;

    /**
     * Implementations are given a limit and an offset alongside the status.
     */
    List<Report> getReportsByStatus(ReportStatus status, int limit, int offset) throws Exception;

    int countReports(ReportStatus status) throws Exception;

    void updateReport(Report report) throws Exception;

    Report findDuplicate(UUID reporterUuid, UUID targetUuid, String reason, int windowSeconds) throws Exception;

    void close();
}
