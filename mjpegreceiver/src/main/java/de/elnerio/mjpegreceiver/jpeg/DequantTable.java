package de.elnerio.mjpegreceiver.jpeg;

import javax.imageio.plugins.jpeg.JPEGQTable;

/**
 * The luma and chroma quantisation tables that RFC 2435 Appendix A derives from the Q factor of a
 * type 0 stream: the JPEG Annex K tables, scaled and limited to 1..255.
 */
public class DequantTable {

    /**
     * AAN IDCT scale factors per row and column index, as the OpenCL table in IDCTCommandQueue
     * uses them.
     */
    private static final float[] AAN_SCALE = {
        1.0f, 1.387039845f, 1.306562965f, 1.175875602f, 1.0f, 0.785694958f, 0.541196100f, 0.275899379f
    };

    private final byte[] dequantY;
    private final byte[] dequantC;
    /** Quantiser times the AAN factors of its row and column, at slot col*8+row. */
    final float[] aanY;
    final float[] aanC;

    /**
     * q is clamped to 1..99 before it is used as a divisor. q = 50 gives scale 100 (the Annex K
     * tables unchanged), q = 25 gives 200 (doubled) and q = 75 gives 50 (halved).
     */
    public DequantTable(int q) {
        int factor = Math.max(1, Math.min(99, q));
        int scale = (q < 50) ? 5000 / factor : 200 - factor * 2;
        dequantY = makeTable(JPEGQTable.K1Luminance.getTable(), scale);
        dequantC = makeTable(JPEGQTable.K2Chrominance.getTable(), scale);
        aanY = makeAANTable(dequantY);
        aanC = makeAANTable(dequantC);
    }

    private static byte[] makeTable(int[] base, int scale) {
        byte[] table = new byte[64];
        for (int i = 0; i < 64; i++) {
            // Rounded to the nearest integer: base 16 at scale 50 gives (800 + 50) / 100 = 8.
            int v = (base[i] * scale + 50) / 100;
            table[i] = (byte) Math.max(1, Math.min(255, v));
        }
        return table;
    }

    private static float[] makeAANTable(byte[] dq) {
        float[] table = new float[64];
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                // Same transposed layout and factors as IDCTCommandQueue.initializeDequantTable,
                // so the software and OpenCL paths match.
                table[col * 8 + row] = (dq[row * 8 + col] & 0xFF) * AAN_SCALE[row] * AAN_SCALE[col];
            }
        }
        return table;
    }

    /** The luma table in natural (row-major) order. */
    public byte[] getDequantYOpenCL() {
        return dequantY.clone();
    }

    /** The chroma table in natural (row-major) order. */
    public byte[] getDequantCOpenCL() {
        return dequantC.clone();
    }
}
