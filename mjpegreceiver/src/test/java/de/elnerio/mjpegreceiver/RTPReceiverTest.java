/*
 * Starts an RTPReceiver on loopback port 5046, sends it six hand-built 20-byte RTP packets through
 * a plain DatagramSocket, and checks both what reaches the callback and the receiver's lost-packet
 * count. The sequence numbers 65534, 65535 and 0 cross the 16-bit wrap, and the 0x90 packet leaves
 * a gap before 3.
 */
package de.elnerio.mjpegreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** RTP over a loopback socket: sequence gaps, the 16-bit wrap and the version byte. */
public class RTPReceiverTest {

    @Test
    public void countsSequenceGapsAcrossTheWrapAndDropsOtherVersions() throws Exception {
        final List<String> seen = new CopyOnWriteArrayList<>();
        RTPReceiver rtp = new RTPReceiver(5046, null, null);
        // get(2) is an absolute read, so it records the high byte of the sequence number as a
        // signed byte: -1 for 65534 and 65535, and 0 for 0, 3 and 4.
        rtp.start((packet, marker, type, lost) -> seen.add(packet.get(2) + "/" + type + "/" + marker + "/" + lost));
        try (DatagramSocket s = new DatagramSocket()) {
            // Each pair is the first header byte (version bits, 0x90 also with the extension bit)
            // and the 16-bit sequence number.
            int[][] packets = {{0x80, 65534}, {0x80, 65535}, {0x80, 0}, {0x90, 1}, {0x80, 3}, {0x80, 4}};
            for (int[] p : packets) {
                ByteBuffer bb = ByteBuffer.allocate(20);
                // 0x80 | 26 is 0x9A, the marker bit together with payload type 26, so every
                // delivered packet reports marker true and type 26.
                bb.put((byte) p[0]).put((byte) (0x80 | 26)).putShort((short) p[1]);
                s.send(new DatagramPacket(bb.array(), 20, InetAddress.getByName("127.0.0.1"), 5046));
                Thread.sleep(20);
            }
            // Five of the six packets are expected, because the 0x90 one never reaches the
            // callback.
            assertTrue(TestSupport.waitFor(() -> seen.size() == 5, 2000, null));
        } finally {
            // Stopping in finally frees port 5046 even when the wait times out.
            rtp.stop();
        }
        // 0x90 (an extension) is dropped, so 1 is missing and 3 counts as one loss
        assertEquals(List.of("-1/26/true/false", "-1/26/true/false", "0/26/true/false", "0/26/true/true",
                "0/26/true/false"), seen);
        assertEquals(1, rtp.getPacketsLost());
    }
}
