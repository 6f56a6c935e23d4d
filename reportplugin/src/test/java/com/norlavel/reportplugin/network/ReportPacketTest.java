/*
 * Serializes a fully filled Report with the origin "lobby", reads the origin back with
 * peekOriginServer, and checks that deserialize restores the id, UUIDs, names, reason, details,
 * status and creation time. A second round with blank details and a null origin expects "unknown"
 * as the origin and null details.
 */
package com.norlavel.reportplugin.network;

import static org.junit.jupiter.api.Assertions.*;

import com.norlavel.reportplugin.data.Report;
import com.norlavel.reportplugin.data.ReportStatus;

import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ReportPacketTest {

    @Test
    void roundTripKeepsTheReportAndPeekReadsTheOrigin() throws Exception {
        Report r = new Report();
        r.setId(12);
        r.setReporterUuid(UUID.randomUUID());
        r.setReporterName("Alice");
        r.setTargetUuid(UUID.randomUUID());
        r.setTargetName("Bob");
        r.setReason("Cheating");
        r.setDetails("flying");
        r.setStatus(ReportStatus.CLAIMED);
        r.setCreatedAt(Instant.ofEpochSecond(1_700_000_000L));

        byte[] data = ReportPacket.serialize(r, "lobby");
        assertEquals("lobby", ReportPacket.peekOriginServer(data));
        Report back = ReportPacket.deserialize(data);
        assertEquals(12, back.getId());
        assertEquals(r.getReporterUuid(), back.getReporterUuid());
        assertEquals(r.getTargetUuid(), back.getTargetUuid());
        // Joining the four strings compares them in one assert; String.join writes a null element
        // as "null", so a missing field shows in the failure text.
        assertEquals("Alice Bob Cheating flying", String.join(" ",
                back.getReporterName(), back.getTargetName(), back.getReason(), back.getDetails()));
        assertEquals(ReportStatus.CLAIMED, back.getStatus());
        assertEquals(r.getCreatedAt(), back.getCreatedAt());

        r.setDetails("  ");
        data = ReportPacket.serialize(r, null);
        assertEquals("unknown", ReportPacket.peekOriginServer(data));
        assertNull(ReportPacket.deserialize(data).getDetails());
    }
}
