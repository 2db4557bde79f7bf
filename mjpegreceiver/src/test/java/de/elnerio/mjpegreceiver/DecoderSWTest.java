/*
 * Encodes a 256x128 orange picture as 4:2:2 at quality 90 and splits its scan into RTP/JPEG
 * packets. These go through MJPEGReceiver with the DecoderSW factory. The decoded Y, Cb and Cr
 * planes are then compared with the JDK's ImageIO decode of the same JFIF, turned back into
 * full-range YCbCr. Luma may differ by at most 6 per pixel and by under 1 on average; chroma by
 * under 2 on average.
 */
package de.elnerio.mjpegreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import boxstandin.RtpJpegEncoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class DecoderSWTest {

    /** RTP/JPEG packets through MJPEGReceiver and DecoderSW give the planes the JDK decodes. */
    @Test
    public void decodesAFrameAsTheJdkDoes() throws Exception {
        TestSupport.ensureDisplayAndAL();
        byte[] jfif = RtpJpegEncoder.encode422(TestSupport.picture(256, 128, Color.ORANGE), 90);
        BufferedImage jdk = ImageIO.read(new ByteArrayInputStream(jfif));
        // 32 and 16 are the picture's size in 8-pixel blocks (256/8, 128/8), and 90 is the same
        // quality the picture was encoded with.
        List<ByteBuffer> frame = TestSupport.packets(RtpJpegEncoder.scanData(jfif), 90, 32, 16, 1000);

        MJPEGReceiver rx = new MJPEGReceiver(DecoderSW.FACTORY);
        rx.start();
        try {
            // the first frame only opens a buffer: reception starts at a marker
            TestSupport.feed(rx, frame);
            // The second copy is the one that can complete a frame.
            TestSupport.feed(rx, frame);
            DecodedJPEG[] ready = new DecodedJPEG[1];
            // Polls up to 5000 ms. The one-element array lets the lambda hand the image out.
            assertTrue(TestSupport.waitFor(() -> (ready[0] = rx.takeReadyImage()) != null, 5000, null));
            DecodedJPEGSW img = (DecodedJPEGSW) ready[0];
            assertEquals(32, img.getWidthDCT());
            assertEquals(16, img.getHeightDCT());
            assertEquals(90, img.getQ());

            ByteBuffer bb = img.getMappedBuffer();
            double errY = 0, errC = 0;
            int maxY = 0;
            // Pixels are visited in horizontal pairs because in 4:2:2 one Cb and one Cr sample
            // cover two neighbouring pixels. The expected chroma is the pair's integer mean, e.g.
            // Cb 100 and 103 give 101.
            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 256; x += 2) {
                    int[] a = ycbcr(jdk.getRGB(x, y));
                    int[] b = ycbcr(jdk.getRGB(x + 1, y));
                    int dy0 = Math.abs((bb.get(img.getOffsetY() + y * img.getStrideY() + x) & 0xff) - a[0]);
                    int dy1 = Math.abs((bb.get(img.getOffsetY() + y * img.getStrideY() + x + 1) & 0xff) - b[0]);
                    maxY = Math.max(maxY, Math.max(dy0, dy1));
                    errY += dy0 + dy1;
                    // Chroma planes have half width but full height: row y, column x/2.
                    int i = y * img.getStrideC() + x / 2;
                    errC += Math.abs((bb.get(img.getOffsetCB() + i) & 0xff) - (a[1] + b[1]) / 2);
                    errC += Math.abs((bb.get(img.getOffsetCR() + i) & 0xff) - (a[2] + b[2]) / 2);
                }
            }
            assertTrue("max Y error " + maxY, maxY <= 6);
            // The mean is over 256*128 = 32768 luma samples. The chroma mean below is over two
            // 128x128 planes, also 32768 samples.
            assertTrue("mean Y error " + errY / (256 * 128), errY / (256 * 128) < 1.0);
            assertTrue("mean chroma error " + errC / (128 * 128 * 2), errC / (128 * 128 * 2) < 2.0);
            // Hands the image back to the receiver so its buffer can be reused.
            rx.returnImage(img);
        } finally {
            // Stops the receiver's threads even when an assertion fails.
            rx.stop();
        }
    }

    /** JFIF's full-range YCbCr of an RGB pixel. */
    static int[] ycbcr(int rgb) {
        // Channels come from the packed ARGB int; alpha is ignored.
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        return new int[]{
            (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b),
            (int) Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b),
            (int) Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b)
        };
    }
}
