/*
 * Part of the stand-in for the box (a video router and encoder that can't be had here): streams
 * the generator's picture as RTP/JPEG (RFC 2435, payload type 26, 25 frames a second, packets
 * spread over the frame time) and a WAV file's samples as L16 stereo 48 kHz (payload type 96,
 * 4 ms packets, paced in real time, looped) to the destination's port + 2.
 */
package boxstandin;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;

final class RtpStreamer {

    private static final int MAX_SCAN_PER_PACKET = 1516;
    private static final long FRAME_NANOS = 40_000_000L;
    private static final int AUDIO_PACKET = 768;
    private static final long AUDIO_PACKET_NANOS = 4_000_000L;

    private final BoxStandIn box;
    private final InetAddress dest;
    private final int port;
    private final int q;
    private final byte[] audio;
    private final byte[][] scans = new byte[BoxStandIn.NUM_INPUTS][];
    private volatile int generator = -1;
    private volatile boolean running;
    private DatagramSocket socket;
    private Thread videoThread;
    private Thread audioThread;

    RtpStreamer(BoxStandIn box, InetAddress dest, int port, int q, File wav) throws IOException {
        this.box = box;
        this.dest = dest;
        this.port = port;
        this.q = q;
        this.audio = wav == null ? null : readWav(wav);
        for (int i = 0; i < scans.length; i++) {
            scans[i] = RtpJpegEncoder.scanData(RtpJpegEncoder.encode422(box.pictures[i], q));
        }
    }

    InetAddress getDestination() {
        return dest;
    }

    int getPort() {
        return port;
    }

    int getQ() {
        return q;
    }

    /** The generator (and so the output) whose routed input is streamed. */
    void setGenerator(int generator) {
        if (this.generator != generator) {
            BoxStandIn.log("video: generator " + generator + " to " + dest.getHostAddress() + ":" + port
                    + (audio != null ? ", audio to port " + (port + 2) : ""));
        }
        this.generator = generator;
    }

    void start() throws IOException {
        socket = new DatagramSocket();
        running = true;
        videoThread = new Thread(this::videoLoop, "box video");
        videoThread.start();
        if (audio != null) {
            audioThread = new Thread(this::audioLoop, "box audio");
            audioThread.start();
        }
    }

    void stop() {
        running = false;
        try {
            if (videoThread != null) {
                videoThread.join();
            }
            if (audioThread != null) {
                audioThread.join();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        socket.close();
    }

    private void videoLoop() {
        int seq = 0;
        long next = System.nanoTime();
        for (int frame = 0; running; frame++) {
            int gen = generator;
            if (gen >= 0) {
                byte[] scan = scans[box.routes[gen]];
                int packets = (scan.length + MAX_SCAN_PER_PACKET - 1) / MAX_SCAN_PER_PACKET;
                for (int p = 0; p < packets && running; p++) {
                    int off = p * MAX_SCAN_PER_PACKET;
                    int len = Math.min(MAX_SCAN_PER_PACKET, scan.length - off);
                    ByteBuffer bb = ByteBuffer.allocate(20 + len);
                    rtpHeader(bb, 26, p == packets - 1, seq++, frame * 3600);
                    bb.putInt(off & 0xffffff);      // type-specific 0, fragment offset
                    bb.put((byte) 0).put((byte) q).put((byte) (box.width / 8)).put((byte) (box.height / 8));
                    bb.put(scan, off, len);
                    send(bb, port);
                    waitUntil(next + FRAME_NANOS * (p + 1) / packets);
                }
            }
            next += FRAME_NANOS;
            waitUntil(next);
        }
    }

    private void audioLoop() {
        int seq = 0;
        int off = 0;
        long next = System.nanoTime();
        for (int ts = 0; running; ts += AUDIO_PACKET / 4) {
            if (generator >= 0) {
                ByteBuffer bb = ByteBuffer.allocate(12 + AUDIO_PACKET);
                rtpHeader(bb, 96, false, seq++, ts);
                for (int i = 0; i < AUDIO_PACKET; i++) {
                    bb.put(audio[off]);
                    off = (off + 1) % audio.length;
                }
                send(bb, port + 2);
            }
            next += AUDIO_PACKET_NANOS;
            waitUntil(next);
        }
    }

    private static void rtpHeader(ByteBuffer bb, int payloadType, boolean marker, int seq, int timestamp) {
        bb.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | payloadType)).putShort((short) seq);
        bb.putInt(timestamp).putInt(0x426f7853);
    }

    private void send(ByteBuffer bb, int toPort) {
        try {
            socket.send(new DatagramPacket(bb.array(), bb.position(), dest, toPort));
        } catch (IOException ex) {
            BoxStandIn.log("rtp send failed: " + ex.getMessage());
        }
    }

    private static void waitUntil(long deadline) {
        long wait;
        while ((wait = deadline - System.nanoTime()) > 0) {
            LockSupport.parkNanos(wait);
        }
    }

    /** The samples of a 16-bit stereo 48 kHz PCM WAV file, big-endian as L16 wants them. */
    static byte[] readWav(File wav) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (bb.remaining() < 12 || bb.getInt(0) != 0x46464952 || bb.getInt(8) != 0x45564157) {
            throw new IOException("Not a WAV file: " + wav);
        }
        int p = 12;
        boolean format = false;
        while (p + 8 <= bb.limit()) {
            int id = bb.getInt(p);
            int size = bb.getInt(p + 4);
            if (id == 0x20746d66) {   // "fmt "
                format = bb.getShort(p + 8) == 1 && bb.getShort(p + 10) == 2
                        && bb.getInt(p + 12) == 48000 && bb.getShort(p + 22) == 16;
            } else if (id == 0x61746164 && format) {  // "data"
                int len = Math.min(size, bb.limit() - p - 8) & ~3;
                if (len == 0) {
                    break;
                }
                byte[] samples = new byte[len];
                for (int i = 0; i < len; i += 2) {
                    samples[i] = bb.get(p + 8 + i + 1);
                    samples[i + 1] = bb.get(p + 8 + i);
                }
                return samples;
            }
            p += 8 + size + (size & 1);
        }
        throw new IOException("Not 16-bit stereo 48 kHz PCM: " + wav);
    }
}
