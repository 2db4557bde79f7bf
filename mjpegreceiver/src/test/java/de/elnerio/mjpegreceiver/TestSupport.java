package de.elnerio.mjpegreceiver;

import boxstandin.BoxStandIn;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.lwjgl.LWJGLException;
import org.lwjgl.openal.AL;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/**
 * Shared by the tests: the one Display and OpenAL context of the test JVM (under Xvfb), test
 * pictures, RTP/JPEG packets and the box stand-in as the receiver's peer.
 */
public final class TestSupport {

    public static final int DISPLAY_WIDTH = 1280;
    public static final int DISPLAY_HEIGHT = 800;

    private TestSupport() {
    }

    /** As Main.main sets them up; 1280x800, so a 16:9 picture is letterboxed. */
    public static void ensureDisplayAndAL() throws LWJGLException {
        // The display is created only once per JVM, so every test shares it and its size.
        if (!Display.isCreated()) {
            Display.setDisplayMode(new DisplayMode(DISPLAY_WIDTH, DISPLAY_HEIGHT));
            Display.create();
        }
        if (!AL.isCreated()) {
            // This opens the default device with 48 kHz mixing, 200 Hz refresh and a synchronous
            // context.
            AL.create(null, 48000, 200, true);
        }
    }

    /** A picture with smooth and sharp parts: a gradient, a bar of the colour and a disc. */
    public static BufferedImage picture(int width, int height, Color color) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = img.createGraphics();
        for (int x = 0; x < width; x++) {
            // Red rises and blue falls across the width. With 1280 columns, the last column gets
            // 1279*255/1280 = 254.
            g.setColor(new Color(x * 255 / width, 96, 255 - x * 255 / width));
            g.drawLine(x, 0, x, height);
        }
        g.setColor(color);
        g.fillRect(0, height / 2, width, height / 2);
        g.setColor(Color.WHITE);
        g.fillOval(width / 4, height / 8, width / 4, height / 4);
        g.dispose();
        return img;
    }

    /** The box stand-in on 127.0.0.1:80, streaming to 127.0.0.1:port, inputs from these colours. */
    public static BoxStandIn startBox(int port, Color... inputs) throws IOException {
        File dir = Files.createTempDirectory("box").toFile();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < inputs.length; i++) {
            File f = new File(dir, "Camera" + (i + 1) + ".png");
            // These are always 1280x720 PNGs named Camera1.png onward. The box takes the name
            // without its extension as the input name.
            ImageIO.write(picture(1280, 720, inputs[i]), "png", f);
            files.add(f);
        }
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // This uses JPEG quality 90, the 720-line standard and no WAV file.
        BoxStandIn box = new BoxStandIn(local, local, port, 90, 720, null, files);
        box.start();
        return box;
    }

    /**
     * One frame as RTP/JPEG packets (12-byte RTP header, 8-byte RFC 2435 header, scan data),
     * each positioned after the RTP header as RTPReceiver hands them on.
     */
    public static List<ByteBuffer> packets(byte[] scan, int q, int widthDCT, int heightDCT, int perPacket) {
        List<ByteBuffer> list = new ArrayList<>();
        // A scan of 1000 bytes at 400 per packet gives offsets 0, 400 and 800, with lengths 400,
        // 400 and 200.
        for (int off = 0; off < scan.length; off += perPacket) {
            int len = Math.min(perPacket, scan.length - off);
            ByteBuffer bb = ByteBuffer.allocate(20 + len);
            // The RTP header is version 2, payload type 26 without the marker bit, and sequence,
            // timestamp and SSRC all zero. feed passes the marker separately.
            bb.put((byte) 0x80).put((byte) 26).putShort((short) 0).putInt(0).putInt(0);
            // putInt(off) writes the type-specific byte (0 while off < 2^24) and the 24-bit
            // fragment offset. Then come type 0, Q, and width and height in 8-pixel units, each
            // cut to one byte, so values above 255 wrap.
            bb.putInt(off).put((byte) 0).put((byte) q).put((byte) widthDCT).put((byte) heightDCT);
            bb.put(scan, off, len).flip();
            // Reading starts at the RFC 2435 header; flip has already set the limit to the end of
            // the scan data.
            bb.position(12);
            list.add(bb);
        }
        return list;
    }

    /** Feeds one frame's packets, the marker on the last. */
    public static void feed(MJPEGReceiver rx, List<ByteBuffer> frame) {
        for (int i = 0; i < frame.size(); i++) {
            // A duplicate is read, so the list's buffers stay at position 12 and a frame can be
            // fed again.
            ByteBuffer bb = frame.get(i).duplicate();
            rx.handlePacket(bb, i == frame.size() - 1, 26, false);
        }
    }

    /**
     * This polls every 5 ms until the condition holds or millis pass, running step between polls
     * (the tests pump the GUI there). It returns false on timeout, and the condition is checked
     * before the first step.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis, Runnable step) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (step != null) {
                step.run();
            }
            Thread.sleep(5);
        }
        return true;
    }
}
