/*
 * Runs a non-blocking websocket client on a SocketChannel that a network thread polls. The
 * constructor builds the HTTP upgrade request and starts connecting; each poll finishes the
 * connection, flushes sndBuffer, reads into rcvBuffer, then drives a state machine through the
 * handshake reply check and repeated frame header and payload parsing, reporting events to the
 * Listener. sendMsg and sendPing append frames to the same sndBuffer, which stays in drain mode
 * between calls. Bridge moves listener callbacks onto the GUI thread.
 */
package de.elnerio.avsbox.network;

import de.matthiasmann.twl.GUI;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketOption;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

public class WebSocketClient2 implements NetworkThread.Pollable {

    public interface Listener {

        public void connected(WebSocketClient2 client);

        public void msgReceived(WebSocketClient2 client, WebSocketMsg msg);

        public void error(WebSocketClient2 client, IOException ex);

        public void cantSend(WebSocketClient2 client);
    }

    private static final String CRLF = "\r\n";
    /**
     * Payload limit on receive, 4 MiB; a larger announced length ends the connection with an
     * error.
     */
    private static final int MAX_MSG_LENGTH = 4 * 1024 * 1024;

    /**
     * Bits of the first two frame bytes read as one big-endian short: FIN is the top bit of the
     * first byte, the mask bit the top bit of the second.
     */
    private static final int FLAG_MASKED = 0x0080;
    private static final int FLAG_FIN = 0x8000;

    /**
     * Advances in declared order up to RCV_HEADER, then alternates between RCV_HEADER and RCV_DATA
     * per frame; ERROR leads only to CLOSED through close, and CLOSED is final.
     */
    private enum State {
        CONNECTING,
        SEND_REQUEST,
        CHECK_ANSWER0,
        CHECK_ANSWER1,
        RCV_HEADER,
        RCV_DATA,
        ERROR,
        CLOSED;
    }

    private final URL url;
    private final SocketChannel channel;
    private final ByteBuffer rcvBuffer;
    private final ByteBuffer sndBuffer;
    /**
     * Expected Sec-WebSocket-Accept value, computed up front from the random key.
     */
    private final String answer;
    private State state;

    /**
     * Kept across polls because the reply headers may arrive over several reads.
     */
    private boolean sawUpgrade;
    private boolean sawConnection;
    private boolean sawAccept;

    /**
     * Frame being filled, with rcvMsgPos bytes copied so far; null between frames.
     */
    private WebSocketMsg rcvMsg;
    private int rcvMsgPos;

    private Listener listener;
    private SelectionKey selectionKey;

    public WebSocketClient2(URL url, String user) throws IOException {
        this.url = url;

        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("SHA-1 message digest required", ex);
        }

        final byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        final String key = DatatypeConverter.printBase64Binary(nonce);
        // Per the WebSocket handshake, the server must answer with base64 of SHA-1 over the key
        // joined with this fixed GUID.
        this.answer = DatatypeConverter.printBase64Binary(sha1.digest(
                key.concat("258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                .getBytes("UTF-8")));
        final StringBuilder hdr = new StringBuilder();
        hdr.append("GET ").append(url.getFile()).append(" HTTP/1.1").append(CRLF);
        hdr.append("Host: ").append(url.getHost()).append(CRLF);
        hdr.append("Upgrade: websocket").append(CRLF);
        hdr.append("Connection: Upgrade").append(CRLF);
        hdr.append("Sec-WebSocket-Key: ").append(key).append(CRLF);
        hdr.append("Sec-WebSocket-Version: 13").append(CRLF);
        hdr.append("User-Agent: ").append(user).append(CRLF);
        hdr.append("Origin: http://").append(url.getHost()).append(CRLF);
        hdr.append(CRLF);

        channel = SocketChannel.open();
        channel.configureBlocking(false);

        rcvBuffer = ByteBuffer.allocateDirect(64 * 1024);
        rcvBuffer.order(ByteOrder.BIG_ENDIAN);
        // Flipping the empty buffer leaves it in read mode with nothing to read, the form receive
        // and readLine expect.
        rcvBuffer.flip();

        sndBuffer = ByteBuffer.allocateDirect(4096);
        sndBuffer.order(ByteOrder.BIG_ENDIAN);
        // The request waits here, flipped for draining, until poll sends it after the connection
        // completes.
        sndBuffer.put(hdr.toString().getBytes("ASCII"));
        sndBuffer.flip();

        state = State.CONNECTING;

        // getPort gives -1 when the URL names no port, so 80 is used then.
        int port = url.getPort();
        InetSocketAddress addr = new InetSocketAddress(url.getHost(), port < 0 ? 80 : port);
        channel.connect(addr);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public InetAddress getLocalAddress() {
        return channel.socket().getLocalAddress();
    }

    @Override
    public void poll() {
        try {
            if (state == State.CONNECTING) {
                if (!channel.finishConnect()) {
                    return;
                }
                state = State.SEND_REQUEST;
            }

            // Both run in every connected state, so incoming data is read even while the request
            // is still being sent.
            send();
            receive();

            msgloop:
            for (;;) {
                // Cases fall through: when a stage completes the state advances and the next stage
                // runs in the same pass, stopping at break msgloop once more bytes are needed.
                switch (state) {
                    case SEND_REQUEST:
                        if (sndBuffer.hasRemaining()) {
                            break msgloop;
                        }
                        state = State.CHECK_ANSWER0;
                    case CHECK_ANSWER0:
                    case CHECK_ANSWER1:
                        if (!checkAnswer()) {
                            break msgloop;
                        }
                        if (listener != null) {
                            listener.connected(this);
                        }
                        state = State.RCV_HEADER;
                    case RCV_HEADER:
                        if (!checkHeader()) {
                            break msgloop;
                        }
                        state = State.RCV_DATA;
                    case RCV_DATA:
                        if (!checkData()) {
                            break msgloop;
                        }
                        state = State.RCV_HEADER;
                        if (listener != null) {
                            listener.msgReceived(this, rcvMsg);
                        }
                        rcvMsg = null;
                        // A plain break restarts the loop, so every frame already buffered is
                        // delivered in one poll.
                        break;
                    case ERROR:
                    case CLOSED:
                        break msgloop;
                    default:
                        throw new AssertionError();
                }
            }
        } catch (IOException ex) {
            state = State.ERROR;
            // A broken or ended connection stays ready, so it is polled no more.
            unregister();
            if (listener != null) {
                listener.error(this, ex);
            }
        }
    }

    @Override
    public void register(Selector sel) {
        if (state != State.CLOSED) {
            try {
                selectionKey = channel.register(sel, getInterestingOps(), this);
            } catch (ClosedChannelException ex) {
                Logger.getLogger(WebSocketClient2.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void unregister() {
        if (selectionKey != null) {
            selectionKey.cancel();
            selectionKey = null;
        }
    }

    public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
        return channel.setOption(name, value);
    }

    /**
     * OP_CONNECT while connecting, read plus write while bytes wait to be sent, otherwise read
     * only.
     */
    private int getInterestingOps() {
        if (state == State.CONNECTING) {
            return SelectionKey.OP_CONNECT;
        }
        if (sndBuffer.hasRemaining()) {
            return SelectionKey.OP_READ | SelectionKey.OP_WRITE;
        } else {
            return SelectionKey.OP_READ;
        }
    }

    public void close() {
        // A second call does nothing; after it register no longer attaches the channel to a
        // selector.
        if (state != State.CLOSED) {
            unregister();
            try {
                channel.close();
            } catch (IOException ex) {
                Logger.getLogger(WebSocketClient2.class.getName()).log(Level.SEVERE, "Can't close socket", ex);
            }
            state = State.CLOSED;
            rcvMsg = null;
        }
    }

    /**
     * Returns false when not yet connected or when the queue has no room. It throws when the frame
     * could never fit in the 4096-byte send buffer. The send buffer is shared with poll on the
     * network thread, so its users are synchronized.
     */
    public synchronized boolean sendMsg(WebSocketMsg msg) throws IOException {
        if (state == State.CONNECTING || state == State.ERROR || state == State.CLOSED) {
            return false;
        }

        // A final TEXT message of 100 bytes gives 0x8000 | 0x100 | 0x80 | 100 = 0x81E4 with a
        // 6-byte header (2 bytes plus the 4-byte mask), 106 bytes in all; 300 bytes sets length
        // 126 and adds a 2-byte length, 8 header bytes.
        int hdr = FLAG_MASKED;
        int hdrLen = 6;

        hdr |= (msg.getOpcode().value << 8);

        if (msg.isFinalPart()) {
            hdr |= FLAG_FIN;
        }

        long msgLen = msg.getLength();

        if (msgLen < 126) {
            hdr |= msgLen;
        } else if (msgLen <= 0xffff) {
            hdr |= 126;
            hdrLen += 2;
        } else {
            hdr |= 127;
            hdrLen += 8;
        }

        // Payloads over 0xffff need more than 65,536 bytes, so they always reach this throw.
        long requiredSize = hdrLen + msgLen;

        if (requiredSize > sndBuffer.capacity()) {
            throw new IOException("Message too large");
        }

        send();

        // compact moves unsent bytes to the front and switches to fill mode; the finally flip
        // restores drain mode on every path, including the early return false.
        sndBuffer.compact();
        try {
            if (sndBuffer.remaining() < requiredSize) {
                return false;
            }

            sndBuffer.putShort((short) hdr);
            switch (hdr & 0x7f) {
                case 126:
                    sndBuffer.putShort((short) msgLen);
                    break;
                case 127:
                    sndBuffer.putLong(msgLen);
                    break;
            }
            if ((hdr & FLAG_MASKED) == FLAG_MASKED) {
                sndBuffer.putInt(0);    // dummy mask
            }
            sndBuffer.put(msg.getData());
        } finally {
            sndBuffer.flip();
        }

        send();

        return true;
    }

    /**
     * Same queueing steps as sendMsg, for a 6-byte empty ping frame.
     */
    public synchronized boolean sendPing() throws IOException {
        if (state == State.CONNECTING || state == State.ERROR || state == State.CLOSED) {
            return false;
        }

        send();

        sndBuffer.compact();
        try {
            if (sndBuffer.remaining() < 6) {
                return false;
            }

            // Encodes FIN plus opcode 9 (ping) with zero length, masked like every client frame,
            // which is 0x8980.
            sndBuffer.putShort((short) (FLAG_FIN + (WebSocketMsg.Opcode.PING.value << 8) + FLAG_MASKED));
            sndBuffer.putInt(0);    // dummy mask
        } finally {
            sndBuffer.flip();
        }

        send();

        return true;
    }

    /**
     * Switches to fill mode, reads what the socket has and flips back so unread bytes stay in
     * front; a -1 read means the peer closed and becomes an EOFException for poll.
     */
    private void receive() throws IOException {
        rcvBuffer.compact();
        try {
            if (channel.read(rcvBuffer) < 0) {
                throw new EOFException("Connection closed by the server");
            }
        } finally {
            rcvBuffer.flip();
        }
    }

    /**
     * A write that moves no bytes is reported through cantSend; the interest set is then refreshed
     * so write readiness is requested only while bytes remain.
     */
    private synchronized void send() throws IOException {
        if (sndBuffer.hasRemaining()) {
            if (channel.write(sndBuffer) == 0 && listener != null) {
                listener.cantSend(this);
            }
            if (selectionKey != null) {
                selectionKey.interestOps(getInterestingOps());
            }
        }
    }

    /**
     * Consumes complete lines only: the first must be the exact 101 status line, and the blank
     * line ending the headers succeeds only after Upgrade, Connection and a matching accept value
     * were seen. Returns false while no full line is buffered, resuming on the next poll.
     */
    private boolean checkAnswer() throws IOException {
        String line;
        while ((line = readLine()) != null) {
            if (state == State.CHECK_ANSWER0) {
                if (!"HTTP/1.1 101 Switching Protocols".equals(line)) {
                    throw new IOException("Not a websocket URL: " + line);
                }
                state = State.CHECK_ANSWER1;
            } else {
                if (line.isEmpty()) {
                    if (sawUpgrade && sawConnection && sawAccept) {
                        return true;
                    }
                    throw new IOException("Required response header field missing");
                }
                // Upgrade and Connection lines must match exactly apart from case; any other
                // header line is skipped.
                if ("Upgrade: websocket".equalsIgnoreCase(line)) {
                    sawUpgrade = true;
                } else if ("Connection: Upgrade".equalsIgnoreCase(line)) {
                    sawConnection = true;
                } else if (line.startsWith("Sec-WebSocket-Accept: ")) {
                    String accept = line.substring("Sec-WebSocket-Accept: ".length());
                    if (!answer.equals(accept)) {
                        throw new IOException("Wrong Websocket security answer");
                    }
                    sawAccept = true;
                }
            }
        }
        return false;
    }

    /**
     * Parses one frame header, consuming nothing while it is incomplete: bytes 81 05 give FIN,
     * TEXT, length 5; bytes 82 7E 04 00 give BINARY with a 16-bit length of 1024.
     */
    private boolean checkHeader() throws IOException {
        if (rcvBuffer.remaining() < 2) {
            return false;
        }

        // Marked so a header whose extended length has not fully arrived can be unread with reset.
        rcvBuffer.mark();

        int hdr = rcvBuffer.getShort() & 0xffff;
        boolean fin = (hdr & FLAG_FIN) == FLAG_FIN;
        boolean masked = (hdr & FLAG_MASKED) == FLAG_MASKED;
        int opcodeNr = (hdr >> 8) & 0x0f;
        WebSocketMsg.Opcode opcode = WebSocketMsg.Opcode.get(opcodeNr);
        if (opcodeNr == WebSocketMsg.Opcode.PONG.value) {
            System.out.println(opcode + " " + opcodeNr);
        }
        if (opcode == null) {
            // OR with 0x10000 and dropping the first digit prints the header as four hex digits,
            // so 0x0305 shows as 0305.
            throw new IOException("Unsupported opcode: " + opcodeNr
                    + " (HDR: " + Integer.toHexString(0x10000 | hdr).substring(1) + ")");
        }
        if (masked) {
            throw new IOException("Received masked packet");
        }

        long length = hdr & 0x007f;

        if (length == 126) {
            if (rcvBuffer.remaining() < 2) {
                rcvBuffer.reset();
                return false;
            }
            length = rcvBuffer.getShort() & 0xffff;
        } else if (length == 127) {
            if (rcvBuffer.remaining() < 8) {
                rcvBuffer.reset();
                return false;
            }
            length = rcvBuffer.getLong();
        }

        // A 64-bit length with its top bit set reads as negative and is rejected here too.
        if (length < 0 || length > MAX_MSG_LENGTH) {
            throw new IOException("Packet too long: " + length);
        }

        // The whole payload array is allocated now; checkData fills it as bytes arrive.
        byte[] data = new byte[(int) length];
        rcvMsg = new WebSocketMsg(fin, opcode, data);
        rcvMsgPos = 0;

        return true;
    }

    private boolean checkData() {
        // Copies as much as is buffered without passing the payload end; a zero-length payload is
        // complete at once.
        int copy = Math.min(rcvBuffer.remaining(), rcvMsg.getLength() - rcvMsgPos);
        rcvBuffer.get(rcvMsg.getData(), rcvMsgPos, copy);
        rcvMsgPos += copy;

        return rcvMsgPos == rcvMsg.getLength();
    }

    /**
     * Returns the next CRLF-terminated line without the CRLF and moves past it, or null if none is
     * complete; the scan stops one byte early so i + 1 stays inside the limit.
     */
    private String readLine() throws IOException {
        int p = rcvBuffer.position();
        int n = rcvBuffer.limit() - 1;
        for (int i = p; i < n; i++) {
            if (rcvBuffer.get(i) == '\r' && rcvBuffer.get(i + 1) == '\n') {
                rcvBuffer.position(i + 2);
                return extractASCIIString(p, i);
            }
        }
        // With the buffer filled to its capacity and no CRLF after the position, the line is
        // reported as too long.
        if (rcvBuffer.limit() == rcvBuffer.capacity()) {
            throw new IOException("Line too long");
        }
        return null;
    }

    /**
     * Turns each byte from pos up to end - 1 into one char, leaving the buffer position unchanged.
     */
    private String extractASCIIString(int pos, int end) {
        char[] tmp = new char[end - pos];

        for (int i = pos; i < end; i++) {
            tmp[i - pos] = (char) rcvBuffer.get(i);
        }

        return new String(tmp);
    }

    /**
     * Wraps another Listener and re-posts each callback with gui.invokeLater, so the wrapped
     * listener runs on the GUI thread instead of the thread calling poll.
     */
    public static final class Bridge implements Listener {

        private final GUI gui;
        private Listener listener;

        public Bridge(GUI gui, Listener listener) {
            if (gui == null) {
                throw new NullPointerException("gui");
            }
            if (listener == null) {
                throw new NullPointerException("listener");
            }
            this.gui = gui;
            this.listener = listener;
        }

        @Override
        public void connected(final WebSocketClient2 client) {
            gui.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.connected(client);
                }
            });
        }

        @Override
        public void msgReceived(final WebSocketClient2 client, final WebSocketMsg msg) {
            gui.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.msgReceived(client, msg);
                }
            });
        }

        @Override
        public void error(final WebSocketClient2 client, final IOException ex) {
            gui.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.error(client, ex);
                }
            });
        }

        @Override
        public void cantSend(final WebSocketClient2 client) {
            gui.invokeLater(new Runnable() {
                @Override
                public void run() {
                    listener.cantSend(client);
                }
            });
        }
    }
}
