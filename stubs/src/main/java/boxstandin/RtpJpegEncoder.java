/*
 * Part of the stand-in for the box (a video router and encoder that can't be had here): encodes
 * a picture as the box's RTP/JPEG (RFC 2435) type 0 scan, 4:2:2 with RFC 2435's tables for Q and
 * the standard Huffman tables, and as a plain JFIF thumbnail, both with the JDK's ImageIO.
 */
package boxstandin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class RtpJpegEncoder {

    private static final String FORMAT = "javax_imageio_jpeg_image_1.0";

    private RtpJpegEncoder() {
    }

    public static BufferedImage scale(BufferedImage src, int width, int height) {
        BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, width, height, null);
        g.dispose();
        return dst;
    }

    /** A whole JFIF file of the picture, as the thumbnail socket carries it. */
    static byte[] encodeJFIF(BufferedImage img) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bos);
        return bos.toByteArray();
    }

    /** RFC 2435 Appendix A: a JPEG Annex K table scaled for Q, limited to 1..255. */
    static int[] rfc2435Table(int[] base, int q) {
        int factor = Math.max(1, Math.min(99, q));
        int scale = q < 50 ? 5000 / factor : 200 - factor * 2;
        int[] table = new int[64];
        for (int i = 0; i < 64; i++) {
            table[i] = Math.max(1, Math.min(255, (base[i] * scale + 50) / 100));
        }
        return table;
    }

    /** A JFIF file of the picture, 4:2:2, with RFC 2435's tables for Q. */
    public static byte[] encode422(BufferedImage img, int q) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
            Element tree = (Element) meta.getAsTree(FORMAT);
            NodeList tables = tree.getElementsByTagName("dqtable");
            JPEGQTable[] q2435 = {
                new JPEGQTable(rfc2435Table(JPEGQTable.K1Luminance.getTable(), q)),
                new JPEGQTable(rfc2435Table(JPEGQTable.K2Chrominance.getTable(), q))
            };
            for (int i = 0; i < tables.getLength(); i++) {
                IIOMetadataNode t = (IIOMetadataNode) tables.item(i);
                t.setUserObject(q2435[Integer.parseInt(t.getAttribute("qtableId"))]);
            }
            NodeList comps = tree.getElementsByTagName("componentSpec");
            for (int i = 0; i < comps.getLength(); i++) {
                Element c = (Element) comps.item(i);
                c.setAttribute("HsamplingFactor", i == 0 ? "2" : "1");
                c.setAttribute("VsamplingFactor", "1");
            }
            meta.setFromTree(FORMAT, tree);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(bos)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(img, null, meta), param);
            }
            return bos.toByteArray();
        } finally {
            writer.dispose();
        }
    }

    /** The entropy-coded scan data alone, between SOS and EOI. */
    public static byte[] scanData(byte[] jfif) throws IOException {
        int p = 2;
        while (p + 4 <= jfif.length) {
            int marker = jfif[p + 1] & 0xff;
            int len = ((jfif[p + 2] & 0xff) << 8) | (jfif[p + 3] & 0xff);
            if (marker == 0xDA) {
                int start = p + 2 + len;
                int end = jfif.length;
                if (jfif[end - 2] == (byte) 0xFF && jfif[end - 1] == (byte) 0xD9) {
                    end -= 2;
                }
                return Arrays.copyOfRange(jfif, start, end);
            }
            p += 2 + len;
        }
        throw new IOException("No scan in the JPEG data");
    }
}
