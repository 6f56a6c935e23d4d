package com.norlavel.reportplugin.network;

import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.data.ReportStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.UUID;

/**
 * Handles binary serialisation of a {@link Report} to/from a byte array for
 * transmission over the BungeeCord plugin-message protocol.
 *
 * <h3>Wire format (big-endian, as produced by DataOutputStream)</h3>
 * <pre>
 *   int     reportId
 *   UUID    reporterUuid    (writeUTF)
 *   String  reporterName    (writeUTF)
 *   UUID    targetUuid      (writeUTF)
 *   String  targetName      (writeUTF)
 *   String  reason          (writeUTF)
 *   boolean hasDetails
 *   String  details         (writeUTF, omitted when hasDetails == false)
 *   long    createdAtEpochS
 *   String  status          (writeUTF – enum name)
 *   String  originServer    (writeUTF – used for dedup on receiving end)
 * </pre>
 *
 * The packet is wrapped by {@link CrossServerMessenger} in a BungeeCord
 * {@code Forward} envelope so that it reaches all backend servers.
 */
public final class ReportPacket {

    /** Sub-channel identifier used to distinguish report packets from other BC messages. */
    public static final String SUBCHANNEL = "reportplugin:report";

    private ReportPacket() {}

    // =========================================================================
    //  Serialise
    // =========================================================================

    /**
     * Serialises {@code report} to a byte array.
     *
     * @param report      the report to serialise
     * @param originServer the server name where the report was created
     * @return byte array suitable for embedding in a BungeeCord Forward packet
     * @throws IOException on stream error
     */
    public static byte[] serialize(Report report, String originServer) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            out.writeInt(report.getId());
            writeUUID(out, report.getReporterUuid());
            out.writeUTF(report.getReporterName());
            writeUUID(out, report.getTargetUuid());
            out.writeUTF(report.getTargetName());
            out.writeUTF(report.getReason());

            boolean hasDetails = report.getDetails() != null && !report.getDetails().isBlank();
            out.writeBoolean(hasDetails);
            if (hasDetails) out.writeUTF(report.getDetails());

            out.writeLong(report.getCreatedAt().getEpochSecond());
            out.writeUTF(report.getStatus().name());
            out.writeUTF(originServer != null ? originServer : "unknown");
        }
        return baos.toByteArray();
    }

    // =========================================================================
    //  Deserialise
    // =========================================================================

    /**
     * Deserialises a byte array back into a {@link Report} object.
     *
     * @param data raw bytes from a BungeeCord Forward packet
     * @return the reconstructed {@link Report}; never {@code null}
     * @throws IOException on stream error or unexpected format
     */
    public static Report deserialize(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            Report r = new Report();
            r.setId(in.readInt());

            r.setReporterUuid(readUUID(in));
            r.setReporterName(in.readUTF());
            r.setTargetUuid(readUUID(in));
            r.setTargetName(in.readUTF());
            r.setReason(in.readUTF());

            boolean hasDetails = in.readBoolean();
            if (hasDetails) r.setDetails(in.readUTF());

            r.setCreatedAt(Instant.ofEpochSecond(in.readLong()));
            r.setStatus(ReportStatus.valueOf(in.readUTF()));

            // Origin server is not stored on the object; we use it only for dedup
            in.readUTF(); // consumed but intentionally discarded — see peekOriginServer()
            return r;
        }
    }

    /**
     * Peeks at just the origin server name from a serialised packet without
     * fully deserialising the whole report.
     *
     * <p>This is used by the receiving end to decide whether a packet was
     * originated by this server in order to avoid double-processing.</p>
     *
     * @param data raw bytes from a BungeeCord Forward packet
     * @return the originating server's name
     * @throws IOException on stream error
     */
    public static String peekOriginServer(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // Skip all preceding fields based on format
            in.readInt();            // id
            skipUUID(in);            // reporterUuid
            skipUTF(in);             // reporterName
            skipUUID(in);            // targetUuid
            skipUTF(in);             // targetName
            skipUTF(in);             // reason
            boolean hasDetails = in.readBoolean();
            if (hasDetails) skipUTF(in);  // details
            in.readLong();           // createdAt
            skipUTF(in);             // status
            return in.readUTF();     // originServer
        }
    }

    // =========================================================================
    //  Helpers
    // =========================================================================

    private static void writeUUID(DataOutputStream out, UUID uuid) throws IOException {
        out.writeUTF(uuid != null ? uuid.toString() : "");
    }

    private static UUID readUUID(DataInputStream in) throws IOException {
        String s = in.readUTF();
        return s.isEmpty() ? null : UUID.fromString(s);
    }

    private static void skipUUID(DataInputStream in) throws IOException {
        in.readUTF();
    }

    private static void skipUTF(DataInputStream in) throws IOException {
        in.readUTF();
    }
}
