/*
 * Stand-in for de.matthiasmann.jpegdecoder.JPEGDecoder (served by no registry), with just the
 * members the thumbnail receiver calls. It hands the decoding on to the JDK's ImageIO JPEG reader.
 */
package de.matthiasmann.jpegdecoder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class JPEGDecoder {

    private final InputStream is;
    private BufferedImage image;

    public JPEGDecoder(InputStream is) {
        this.is = is;
    }

    public void decodeHeader() throws IOException {
        image = ImageIO.read(is);
        if (image == null) {
            throw new IOException("Not a JPEG image");
        }
    }

    public boolean startDecode() {
        return image != null;
    }

    public int getImageWidth() {
        return image.getWidth();
    }

    public int getImageHeight() {
        return image.getHeight();
    }

    /** Rows of 8 pixels, the MCU height of a 4:2:0 or 4:2:2 picture. */
    public int getNumMCURows() {
        return (image.getHeight() + 7) / 8;
    }

    /** Writes numMCURows rows of MCUs as RGBA, 4 bytes a pixel, rows stride bytes apart. */
    public void decodeRGB(ByteBuffer dst, int stride, int numMCURows) {
        int width = image.getWidth();
        int rows = Math.min(image.getHeight(), numMCURows * 8);
        int base = dst.position();
        int[] argb = new int[width];
        for (int y = 0; y < rows; y++) {
            image.getRGB(0, y, width, 1, argb, 0, width);
            int p = base + y * stride;
            for (int x = 0; x < width; x++, p += 4) {
                int c = argb[x];
                dst.putInt(p, (c << 8) | (c >>> 24));
            }
        }
    }
}
