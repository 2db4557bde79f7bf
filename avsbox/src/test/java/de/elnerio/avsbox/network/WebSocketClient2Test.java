package de.elnerio.avsbox.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Widget;

import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebSocketClient2Test {

    private NetworkThread net;
    private TestWsServer server;
    private WebSocketClient2 client;
    private final Recorder rec = new Recorder();

    @Before
    public void setUp() throws Exception {
        net = new NetworkThread();
        net.startThread();
        server = new TestWsServer("127.0.0.1", 0);
        client = new WebSocketClient2(new URL("http://127.0.0.1:" + server.getPort() + "/socket"), "test");
        client.setListener(rec);
        net.add(client);
    }

    @After
    public void tearDown() throws Exception {
        client.close();
        server.close();
        net.stopThread();
    }

    private String errorAfter(byte[] bytes) throws Exception {
        server.accept();
        assertEquals("connected", rec.next());
        server.send(bytes);
        return ((IOException) rec.next()).getMessage();
    }

    @Test
    public void framesOfEachLengthFormArriveAndClientFramesAreMasked() throws Exception {
        server.accept();
        assertEquals("GET /socket HTTP/1.1", server.requestLine);
        assertEquals("connected", rec.next());
        byte[] mid = new byte[200];
        byte[] big = new byte[70000];
        big[69999] = 7;
        server.sendFrame(1, "hi".getBytes(StandardCharsets.US_ASCII));
        server.sendFrame(2, mid);
        server.sendFrame(2, big);
        assertEquals("hi", ((WebSocketMsg) rec.next()).getUTF8());
        assertEquals(200, ((WebSocketMsg) rec.next()).getLength());
        assertArrayEquals(big, ((WebSocketMsg) rec.next()).getData());

        assertTrue(client.sendMsg(WebSocketMsg.fromString("abc")));
        Object[] frame = server.readFrame();
        assertEquals(1, frame[0]);
        assertEquals("abc", new String((byte[]) frame[1], StandardCharsets.US_ASCII));
        assertTrue(client.sendPing());
        assertEquals(9, server.readFrame()[0]);
    }

    @Test
    public void serverClosingTheConnectionIsReportedOnce() throws Exception {
        server.accept();
        assertEquals("connected", rec.next());
        server.close();
        assertTrue(rec.next() instanceof EOFException);
        assertTrue(rec.nothingMore());
        assertFalse(client.sendPing());
    }

    @Test
    public void sendingWhileFramesArriveKeepsTheStreamIntact() throws Exception {
        server.accept();
        assertEquals("connected", rec.next());
        Thread incoming = new Thread(() -> {
            try {
                for (int i = 0; i < 2000; i++) {
                    server.sendFrame(1, new byte[]{'x'});
                }
            } catch (IOException ex) {
            }
        });
        incoming.start();
        for (int i = 0; i < 2000; i++) {
            while (!client.sendMsg(WebSocketMsg.fromString("m" + i))) {
                Thread.sleep(1);
            }
        }
        for (int i = 0; i < 2000; i++) {
            assertEquals("m" + i, new String((byte[]) server.readFrame()[1], StandardCharsets.US_ASCII));
        }
        incoming.join();
    }

    @Test
    public void networkThreadRunsAgainAfterStop() throws Exception {
        net.stopThread();
        net.startThread();
        server.accept();
        assertEquals("connected", rec.next());
    }

    @Test
    public void wrongStatusLineIsAnError() throws Exception {
        server.accept("HTTP/1.1 200 OK", true, false);
        assertTrue(((IOException) rec.next()).getMessage().startsWith("Not a websocket URL"));
    }

    @Test
    public void missingUpgradeHeaderIsAnError() throws Exception {
        server.accept("HTTP/1.1 101 Switching Protocols", false, false);
        assertEquals("Required response header field missing", ((IOException) rec.next()).getMessage());
    }

    @Test
    public void wrongAcceptIsAnError() throws Exception {
        server.accept("HTTP/1.1 101 Switching Protocols", true, true);
        assertEquals("Wrong Websocket security answer", ((IOException) rec.next()).getMessage());
    }

    @Test
    public void maskedFrameIsAnError() throws Exception {
        assertEquals("Received masked packet", errorAfter(new byte[]{(byte) 0x81, (byte) 0x82, 0, 0, 0, 0, 'h', 'i'}));
    }

    @Test
    public void unknownOpcodeIsAnError() throws Exception {
        assertTrue(errorAfter(new byte[]{(byte) 0x83, 0}).startsWith("Unsupported opcode: 3"));
    }

    @Test
    public void frameLongerThan4MiBIsAnError() throws Exception {
        assertEquals("Packet too long: 5000000",
                errorAfter(new byte[]{(byte) 0x82, 127, 0, 0, 0, 0, 0, 0x4c, 0x4b, 0x40}));
    }

    @Test
    public void bridgeReplaysCallbacksOnTheGuiThread() throws Exception {
        GUI gui = new GUI(new Widget(), new ThumbnailReceiverTest.UploadRecorder());
        Recorder later = new Recorder();
        WebSocketClient2.Bridge bridge = new WebSocketClient2.Bridge(gui, later);
        client.setListener(bridge);
        server.accept();
        server.sendFrame(1, "x".getBytes(StandardCharsets.US_ASCII));
        Thread.sleep(300);
        gui.update();
        assertEquals("connected", later.next());
        assertEquals("x", ((WebSocketMsg) later.next()).getUTF8());
    }
}
