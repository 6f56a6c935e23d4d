package com.norlavel.reportplugin.data;

public enum ReportStatus {
    OPEN,
    CLAIMED,
    CLOSED;

    /** Matches a status name ignoring case; null for an unknown or missing name. */
    public static ReportStatus fromString(String name) {
        for (ReportStatus status : values()) {
            if (status.name().equalsIgnoreCase(name)) return status;
        }
        return null;
    }
}
