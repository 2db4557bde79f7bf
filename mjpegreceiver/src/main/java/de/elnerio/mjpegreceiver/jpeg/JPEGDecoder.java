package de.elnerio.mjpegreceiver.jpeg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.imageio.plugins.jpeg.JPEGHuffmanTable;

/**
 * Decodes the entropy-coded scan of an RTP/JPEG (RFC 2435) type 0 frame: 4:2:2, each MCU two Y
 * blocks side by side and then one Cb and one Cr block, baseline Huffman coding with the standard
 * tables of JPEG Annex K.3, no restart markers. The data may end without EOI.
 */
public class JPEGDecoder {

    /** Block slot of each zigzag position: the coefficient of row r, column c goes to c*8+r. */
    private static final int[] ZIGZAG_T = new int[64];

    static {
        // Walks the 15 anti-diagonals, alternating direction, and skips cells outside 8x8 so i
        // ends at exactly 64. The first entries are 0, 8 (row 0, column 1) and 1 (row 1, column
        // 0).
        int i = 0;
        for (int sum = 0; sum < 15; sum++) {
            for (int k = 0; k <= sum; k++) {
                int row = (sum & 1) == 0 ? sum - k : k;
                int col = sum - row;
                if (row < 8 && col < 8) {
                    ZIGZAG_T[i] = col * 8 + row;
                    i++;
                }
            }
        }
    }

    private static final Huffman DC_LUMA = new Huffman(JPEGHuffmanTable.StdDCLuminance);
    private static final Huffman AC_LUMA = new Huffman(JPEGHuffmanTable.StdACLuminance);
    private static final Huffman DC_CHROMA = new Huffman(JPEGHuffmanTable.StdDCChrominance);
    private static final Huffman AC_CHROMA = new Huffman(JPEGHuffmanTable.StdACChrominance);

    private int widthDCT;
    private int heightDCT;

    /**
     * This one array is refilled for every block and handed to the sink. A sink must use or copy
     * it before the next block is decoded.
     */
    private final short[] block = new short[64];
    private final float[] workspace = new float[64];
    private final byte[] row = new byte[8];

    // bit reader state
    private byte[] data;
    private int pos;
    private int end;
    /**
     * Holds up to 40 bits. Only the low numBits are unread; higher bits are stale and are masked
     * off on reading.
     */
    private long bits;
    private int numBits;

    /** Receives each decoded block: component 0 is Y, 1 Cb, 2 Cr; bx and by count blocks. */
    private interface BlockSink {
        void block(int component, int bx, int by, short[] coef);
    }

    public void setSize(int widthDCT, int heightDCT) {
        this.widthDCT = widthDCT;
        this.heightDCT = heightDCT;
    }

    /**
     * Decodes, dequantises and inverse-DCTs the frame into three 8-bit planes: Y at full size, Cb
     * and Cr at half width.
     */
    public void decodeYUV(byte[] buf, int off, int len, DequantTable dq, final ByteBuffer bb,
            final int offY, final int offCB, final int offCR, final int strideY, final int strideC) throws IOException {
        // The width argument is what is left of the stride from this block's x, so idct writes
        // fewer than 8 columns only at the right edge of the plane.
        decode(buf, off, len, (component, bx, by, coef) -> {
            if (component == 0) {
                idct(coef, dq.aanY, bb, offY + by * 8 * strideY + bx * 8, strideY, strideY - bx * 8);
            } else {
                idct(coef, dq.aanC, bb, (component == 1 ? offCB : offCR) + by * 8 * strideC + bx * 8,
                        strideC, strideC - bx * 8);
            }
        });
    }

    /**
     * Only entropy-decodes: 64 quantised coefficients a block, Y blocks in raster order from offY,
     * Cb from offCB and Cr from offCR, each (widthDCT+1)/2 blocks wide. The buffers' positions stay
     * as they are.
     */
    public void decodeRAW(byte[] buf, int off, int len, final ShortBuffer bufY, final int offY,
            final ShortBuffer bufC, final int offCB, final int offCR) throws IOException {
        final int widthC = (widthDCT + 1) / 2;
        decode(buf, off, len, (component, bx, by, coef) -> {
            if (component == 0) {
                bufY.put(offY + (by * widthDCT + bx) * 64, coef);
            } else {
                bufC.put((component == 1 ? offCB : offCR) + (by * widthC + bx) * 64, coef);
            }
        });
    }

    private void decode(byte[] buf, int off, int len, BlockSink sink) throws IOException {
        data = buf;
        pos = off;
        end = off + len;
        bits = 0;
        numBits = 0;
        int predY = 0, predCB = 0, predCR = 0;
        // Rounded up. With an odd widthDCT the last MCU's second Y block is decoded but not passed
        // to the sink.
        int mcusX = (widthDCT + 1) / 2;
        for (int my = 0; my < heightDCT; my++) {
            for (int mx = 0; mx < mcusX; mx++) {
                for (int k = 0; k < 2; k++) {
                    // Every Y block must be decoded, including the dropped one, to keep the bit
                    // position and the DC predictor in step.
                    predY = decodeBlock(predY, DC_LUMA, AC_LUMA);
                    if (mx * 2 + k < widthDCT) {
                        sink.block(0, mx * 2 + k, my, block);
                    }
                }
                predCB = decodeBlock(predCB, DC_CHROMA, AC_CHROMA);
                sink.block(1, mx, my, block);
                predCR = decodeBlock(predCR, DC_CHROMA, AC_CHROMA);
                sink.block(2, mx, my, block);
            }
        }
        // Drops the reference to the caller's buffer.
        data = null;
    }

    /** Decodes one block into block (slots transposed); returns the new DC predictor. */
    private int decodeBlock(int pred, Huffman dc, Huffman ac) throws IOException {
        Arrays.fill(block, (short) 0);
        int s = dc.decode(this);
        // The DC value is a difference from the previous block of the same component. Without
        // restart markers the predictors run across the whole frame.
        pred += extend(receive(s), s);
        block[0] = (short) pred;
        for (int k = 1; k < 64;) {
            int rs = ac.decode(this);
            int r = rs >> 4;
            s = rs & 15;
            // s = 0 with r < 15 is end-of-block; r = 15 (ZRL) skips 16 zeros.
            if (s == 0) {
                if (r != 15) {
                    break;
                }
                k += 16;
            } else {
                k += r;
                if (k > 63) {
                    throw new IOException("Coefficient index out of range");
                }
                block[ZIGZAG_T[k]] = (short) extend(receive(s), s);
                k++;
            }
        }
        return pred;
    }

    private static int extend(int v, int s) {
        // Maps an s-bit magnitude to its signed value. For s = 3, v = 0..3 gives -7..-4 and v =
        // 4..7 stays as it is, so v = 2 gives -5.
        return (s > 0 && v < (1 << (s - 1))) ? v - (1 << s) + 1 : v;
    }

    private int receive(int s) {
        if (s == 0) {
            return 0;
        }
        fill();
        // fill leaves at least 33 bits buffered, so any s up to 16 can be taken.
        numBits -= s;
        return (int) (bits >>> numBits) & ((1 << s) - 1);
    }

    /** The next 16 bits, without consuming them. */
    private int peek16() {
        fill();
        return (int) (bits >>> (numBits - 16)) & 0xFFFF;
    }

    /** Keeps at least 25 bits buffered; past the data or at a marker, zero bits are fed. */
    private void fill() {
        while (numBits <= 32) {
            int b = 0;
            if (pos < end) {
                b = data[pos] & 0xFF;
                // 0xFF 0x00 is a stuffed 0xFF data byte; the zero is skipped.
                if (b == 0xFF) {
                    // A 0xFF as the last byte is treated like a marker.
                    int next = pos + 1 < end ? data[pos + 1] & 0xFF : 0;
                    if (next == 0) {
                        pos += 2;
                    } else {
                        // a marker (EOI) ends the entropy-coded data
                        b = 0;
                        // Moving end to the marker makes every later fill feed zeros, so reading
                        // never passes the marker.
                        end = pos;
                    }
                } else {
                    pos++;
                }
            }
            bits = (bits << 8) | b;
            numBits += 8;
        }
    }

    /** AAN float IDCT of one block with its AAN-scaled table; writes 8 rows, clipped to width. */
    private void idct(short[] coef, float[] table, ByteBuffer bb, int offset, int stride, int width) {
        float[] ws = workspace;
        // pass 1: for each vertical frequency r, the horizontal frequencies c (slot c*8+r)
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                ws[r * 8 + c] = coef[c * 8 + r] * table[c * 8 + r];
            }
            idct1D(ws, r * 8, 1);
        }
        // pass 2: for each column x, the vertical frequencies
        for (int x = 0; x < 8; x++) {
            idct1D(ws, x, 8);
        }
        int w = Math.min(8, width);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < w; x++) {
                // The two AAN passes leave the values scaled by 8. Adding 128 undoes the level
                // shift, then the result is clamped to 0..255.
                int v = Math.round(ws[y * 8 + x] / 8f) + 128;
                row[x] = (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
            }
            // Absolute put, so the buffer's position is not changed.
            bb.put(offset + y * stride, row, 0, w);
        }
    }

    /** One AAN 8-point IDCT in place on v[o], v[o+s], ... v[o+7s]. */
    private static void idct1D(float[] v, int o, int s) {
        float tmp0 = v[o];
        float tmp1 = v[o + 2 * s];
        float tmp2 = v[o + 4 * s];
        float tmp3 = v[o + 6 * s];
        float tmp10 = tmp0 + tmp2;
        float tmp11 = tmp0 - tmp2;
        float tmp13 = tmp1 + tmp3;
        float tmp12 = (tmp1 - tmp3) * 1.414213562f - tmp13;
        tmp0 = tmp10 + tmp13;
        tmp3 = tmp10 - tmp13;
        tmp1 = tmp11 + tmp12;
        tmp2 = tmp11 - tmp12;

        float tmp4 = v[o + s];
        float tmp5 = v[o + 3 * s];
        float tmp6 = v[o + 5 * s];
        float tmp7 = v[o + 7 * s];
        float z13 = tmp6 + tmp5;
        float z10 = tmp6 - tmp5;
        float z11 = tmp4 + tmp7;
        float z12 = tmp4 - tmp7;
        tmp7 = z11 + z13;
        tmp11 = (z11 - z13) * 1.414213562f;
        float z5 = (z10 + z12) * 1.847759065f;
        tmp10 = 1.082392200f * z12 - z5;
        tmp12 = -2.613125930f * z10 + z5;
        tmp6 = tmp12 - tmp7;
        tmp5 = tmp11 - tmp6;
        tmp4 = tmp10 + tmp5;

        v[o] = tmp0 + tmp7;
        v[o + 7 * s] = tmp0 - tmp7;
        v[o + s] = tmp1 + tmp6;
        v[o + 6 * s] = tmp1 - tmp6;
        v[o + 2 * s] = tmp2 + tmp5;
        v[o + 5 * s] = tmp2 - tmp5;
        v[o + 4 * s] = tmp3 + tmp4;
        v[o + 3 * s] = tmp3 - tmp4;
    }

    /** A standard Huffman table with a lookup of codes up to 9 bits. */
    static final class Huffman {

        /**
         * A lookup entry holds the code length above bit 8 and the symbol in the low 8 bits.
         * Lengths are at least 1, so 0 means the code is longer than 9 bits.
         */
        private static final int LOOKUP_BITS = 9;
        private final int[] lookup = new int[1 << LOOKUP_BITS];
        private final int[] maxCode = new int[17];
        private final int[] valPtr = new int[17];
        private final int[] minCode = new int[17];
        private final short[] values;

        Huffman(JPEGHuffmanTable table) {
            short[] lengths = table.getLengths();
            values = table.getValues();
            int code = 0;
            int k = 0;
            for (int len = 1; len <= 16; len++) {
                int n = lengths[len - 1];
                valPtr[len] = k;
                minCode[len] = code;
                for (int i = 0; i < n; i++, k++, code++) {
                    if (len <= LOOKUP_BITS) {
                        int shift = LOOKUP_BITS - len;
                        for (int j = 0; j < (1 << shift); j++) {
                            // Fills every 9-bit prefix that starts with this code: the 2-bit code
                            // 01 fills entries 128..255.
                            lookup[(code << shift) | j] = (len << 8) | values[k];
                        }
                    }
                }
                // -1 makes the comparison in decode fail for lengths that have no codes.
                maxCode[len] = n > 0 ? code - 1 : -1;
                // Canonical Huffman: the codes of the next length start at twice the code after
                // the last one of this length.
                code <<= 1;
            }
        }

        int decode(JPEGDecoder d) throws IOException {
            int peek = d.peek16();
            int e = lookup[peek >> (16 - LOOKUP_BITS)];
            if (e != 0) {
                // Consumes only the code's own bits from the decoder's buffer.
                d.numBits -= e >> 8;
                return e & 0xFF;
            }
            for (int len = LOOKUP_BITS + 1; len <= 16; len++) {
                int code = peek >> (16 - len);
                if (code <= maxCode[len]) {
                    d.numBits -= len;
                    return values[valPtr[len] + code - minCode[len]] & 0xFF;
                }
            }
            throw new IOException("Invalid Huffman code");
        }
    }
}
