/*
 * Encodes a Report to bytes and back for messages between servers, with one field order that
 * serialize, deserialize and peekOriginServer must all follow. Strings use DataOutputStream's
 * length-prefixed modified UTF-8, so each is limited to 65535 encoded bytes; UUIDs travel as their
 * text form, and a null UUID as an empty string.
 */
package com.norlavel.reportplugin.bungee.network;

import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.data.ReportStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.UUID;

public final class ReportPacket {

    public static final String SUBCHANNEL = "reportplugin:report";

    private ReportPacket() {}

    public static Report deserialize(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            Report r = new Report();
            r.setId(in.readInt());
            r.setReporterUuid(readUUID(in));
            r.setReporterName(in.readUTF());
            r.setTargetUuid(readUUID(in));
            r.setTargetName(in.readUTF());
            r.setReason(in.readUTF());
            // The flag tells whether a details string follows; when it is false, details stay
            // unset.
            boolean hasDetails = in.readBoolean();
            if (hasDetails) r.setDetails(in.readUTF());
            // Only whole seconds are carried, so any sub-second part of createdAt is lost on a
            // round trip.
            r.setCreatedAt(Instant.ofEpochSecond(in.readLong()));
            // valueOf throws IllegalArgumentException for a status name this enum does not know.
            r.setStatus(ReportStatus.valueOf(in.readUTF()));
            r.setOriginServer(in.readUTF());
            return r;
        }
    }

    public static byte[] serialize(Report report) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeInt(report.getId());
            writeUUID(out, report.getReporterUuid());
            out.writeUTF(report.getReporterName());
            writeUUID(out, report.getTargetUuid());
            out.writeUTF(report.getTargetName());
            out.writeUTF(report.getReason());
            // Blank details are sent as absent, so they come back unset rather than blank.
            boolean hasDetails = report.getDetails() != null && !report.getDetails().isBlank();
            out.writeBoolean(hasDetails);
            if (hasDetails) out.writeUTF(report.getDetails());
            out.writeLong(report.getCreatedAt().getEpochSecond());
            out.writeUTF(report.getStatus().name());
            // A null origin is written as "proxy", the same fallback ReportCommand uses.
            out.writeUTF(report.getOriginServer() != null ? report.getOriginServer() : "proxy");
        }
        return baos.toByteArray();
    }

    /**
     * Reads only the origin server by stepping over every earlier field in serialize's order
     * without building a Report; any change to the layout must be mirrored here.
     */
    public static String peekOriginServer(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            in.readInt();          // id
            skipUTF(in);           // reporterUUID string
            skipUTF(in);           // reporterName
            skipUTF(in);           // targetUUID string
            skipUTF(in);           // targetName
            skipUTF(in);           // reason
            boolean hasDetails = in.readBoolean();
            if (hasDetails) skipUTF(in); // details
            in.readLong();         // createdAt
            skipUTF(in);           // status
            return in.readUTF();   // originServer
        }
    }

    private static void writeUUID(DataOutputStream out, UUID uuid) throws IOException {
        out.writeUTF(uuid != null ? uuid.toString() : "");
    }

    private static UUID readUUID(DataInputStream in) throws IOException {
        String s = in.readUTF();
        // The empty string marks a null UUID written by writeUUID.
        return s.isEmpty() ? null : UUID.fromString(s);
    }

    private static void skipUTF(DataInputStream in) throws IOException {
        in.readUTF();
    }
}
