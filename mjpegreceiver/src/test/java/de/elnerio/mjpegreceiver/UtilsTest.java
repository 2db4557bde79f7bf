/*
 * Checks three Utils helpers: the Ethernet MAC for an IPv4 multicast address, joining a thread
 * that keeps running through interrupts, and hex formatting of null, empty and ordinary byte
 * arrays.
 */
package de.elnerio.mjpegreceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void multicastMACKeepsTheLow23BitsOfTheAddress() throws Exception {
        // Only the low 23 bits go behind the 01:00:5e prefix: 129 (0x81) loses its top bit and
        // gives 01, 2 gives 02 and 254 gives fe.
        Utils.MAC_IP m = Utils.getMulticastMACAddress(InetAddress.getByName("239.129.2.254"));
        assertEquals("01:00:5e:01:02:fe", Utils.formatMAC(m.mac));
        assertArrayEquals(new byte[]{(byte) 239, (byte) 129, 2, (byte) 254}, m.ip);
        // An IPv6 multicast address yields null.
        assertNull(Utils.getMulticastMACAddress(InetAddress.getByName("ff02::1")));
    }

    @Test
    public void joinThreadWaitsForAThreadThatOutlivesTheFirstInterrupt() {
        // The loop catches every InterruptedException and keeps sleeping until its 300 ms
        // deadline, so no interrupt ends it early.
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 300;
            while (System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                }
            }
        });
        t.start();
        // joinThread must return true only once the thread has really ended, which the next line
        // checks.
        assertTrue(Utils.joinThread(t));
        assertFalse(t.isAlive());
    }

    @Test
    public void formatHexHandlesNullAndEmpty() {
        // A null array formats as the text null, and an empty one as [].
        assertEquals("null", Utils.formatMAC(null));
        assertEquals("[]", Utils.formatMAC(new byte[0]));
        // Each byte becomes two lowercase hex digits, with the separator between them, so -1
        // appears as ff.
        assertEquals("0a-ff", Utils.formatHex(new StringBuilder(), new byte[]{10, -1}, "-").toString());
    }
}
