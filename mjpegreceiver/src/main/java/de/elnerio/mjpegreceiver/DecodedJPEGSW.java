/*
 * Stores a software-decoded frame in one PBO laid out as Y, Cb and Cr planes, each starting on a
 * 256-byte boundary. The PBO must be mapped once with map; it then stays mapped so the decoder can
 * write into it. upload unmaps it, uploads the three planes and maps it again.
 */
package de.elnerio.mjpegreceiver;

import java.nio.ByteBuffer;

public class DecodedJPEGSW extends DecodedJPEG {
    private final PBO pbo;
    private boolean mapped;

    public DecodedJPEGSW(int maxSize) {
        // Luma needs 64 bytes per block and the two half-width chroma planes as much again, hence
        // twice 64 per block.
        pbo = new PBO(maxSize * 2 * 64);
    }

    private static int align(int size) {
        // Rounds up to a multiple of 256, e.g. 300 becomes 512.
        return (size + 0xFF) & ~0xFF;
    }

    @Override
    public void release() {
        if (mapped) {
            pbo.bind();
            pbo.unmap();
            pbo.unbind();
        }
        pbo.release();
    }

    @Override
    void map() {
        if (mapped)
            throw new IllegalStateException("Already mapped");
        pbo.bind();
        pbo.map();
        pbo.unbind();
        mapped = true;
    }

    public ByteBuffer getMappedBuffer() {
        return pbo.getMappedBuffer();
    }

    public int getOffsetY() {
        return 0;
    }

    public int getOffsetCB() {
        // Cb starts after the whole Y plane: strideY bytes per row times heightDCT*8 rows.
        return align(getStrideY() * getHeightDCT() * 8);
    }

    public int getOffsetCR() {
        return align(getOffsetCB() + getStrideC() * getHeightDCT() * 8);
    }

    public int getStrideY() {
        return getWidthDCT() * 8;
    }

    public int getStrideC() {
        // Half the luma stride, e.g. 45 blocks gives 360/2 = 180 bytes.
        return getWidthDCT() * 8 / 2;
    }

    @Override
    void upload(GLImage img) {
        if (! mapped)
            throw new IllegalStateException("Not mapped");
        pbo.bind();
        // GL cannot read a mapped buffer, so the PBO is unmapped for the uploads and mapped again
        // for the next decode.
        pbo.unmap();
        img.setEvenField(isEvenField());
        img.uploadY(getOffsetY());
        img.uploadCB(getOffsetCB());
        img.uploadCR(getOffsetCR());
        pbo.map();
        pbo.unbind();
    }

    @Override
    boolean isComplete() {
        return true;
    }

    @Override
    void waitForMap() {
    }
}
