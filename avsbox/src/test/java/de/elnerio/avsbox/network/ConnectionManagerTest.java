package de.elnerio.avsbox.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ConnectionManagerTest {

    @Test
    public void acceptsOnlyIPv4Addresses() {
        assertTrue(ConnectionManager.isValidIPAddress("127.0.0.1"));
        assertFalse(ConnectionManager.isValidIPAddress(null));
        assertFalse(ConnectionManager.isValidIPAddress(""));
        assertFalse(ConnectionManager.isValidIPAddress("box.local"));
        assertFalse(ConnectionManager.isValidIPAddress("::1"));
        assertFalse(ConnectionManager.isValidIPAddress("1::1"));
    }

    private static boolean connectedBecomes(ConnectionManager cm, boolean state) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (cm.isListenerConnected("socket") != state && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return cm.isListenerConnected("socket") == state;
    }

    /** Two listeners share one socket a URL; a new IP moves it; a CLOSE frame ends it. */
    @Test
    public void fansOutReconnectsAndClosesOnCloseFrame() throws Exception {
        ConnectionManager cm = new ConnectionManager("test");
        cm.startThread();
        Recorder a = new Recorder();
        Recorder b = new Recorder();
        ConnectionManager.Sender sender = cm.addListener("socket", a);
        cm.addListener("socket", b);
        try (TestWsServer first = new TestWsServer("127.0.0.1", 80);
                TestWsServer second = new TestWsServer("127.0.0.2", 80)) {
            cm.connect("127.0.0.1");
            first.accept();
            assertEquals("GET /socket HTTP/1.1", first.requestLine);
            assertEquals("connected", a.next());
            assertEquals("connected", b.next());
            assertTrue(sender.send("hello"));
            assertEquals("hello", new String((byte[]) first.readFrame()[1], StandardCharsets.US_ASCII));

            cm.connect("not an address");
            assertEquals("127.0.0.1", cm.getIpStr());
            cm.connect("127.0.0.2");
            second.accept();
            assertEquals("connected", a.next());
            assertEquals("connected", b.next());
            // the proxy changes its state after it has told its listeners
            assertTrue(connectedBecomes(cm, true));

            second.sendFrame(8, new byte[0]);
            assertEquals(WebSocketMsg.Opcode.CLOSE, ((WebSocketMsg) a.next()).getOpcode());
            assertEquals(WebSocketMsg.Opcode.CLOSE, ((WebSocketMsg) b.next()).getOpcode());
            assertTrue(connectedBecomes(cm, false));
            assertFalse(sender.send("gone"));
        } finally {
            cm.disconnect();
            cm.stopThread();
        }
    }
}
