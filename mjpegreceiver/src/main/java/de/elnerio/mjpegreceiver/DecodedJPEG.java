/*
 * Holds one decoded frame's metadata: block-grid size, field parity, q, sequence number and
 * compressed size, which the decoder sets before decompression. Subclasses own the pixel storage
 * and decide how it is mapped, uploaded into a GLImage, checked for completion and released.
 */
package de.elnerio.mjpegreceiver;

public abstract class DecodedJPEG {
    /**
     * Sizes are counted in 8x8 blocks, so the frame is eight times as wide and high in pixels.
     */
    private int widthDCT;
    private int heightDCT;
    private boolean evenField;
    private int q;
    private int seqNr;
    private int jpegSize;

    abstract void release();
    abstract void map();

    public void setSizeDCT(int widthDCT, int heightDCT) {
        this.widthDCT = widthDCT;
        this.heightDCT = heightDCT;
    }

    public int getWidthDCT() {
        return widthDCT;
    }

    public int getHeightDCT() {
        return heightDCT;
    }

    public boolean isEvenField() {
        return evenField;
    }

    public void setEvenField(boolean evenField) {
        this.evenField = evenField;
    }

    public int getQ() {
        return q;
    }

    public void setQ(int q) {
        this.q = q;
    }

    public int getSeqNr() {
        return seqNr;
    }

    public void setSeqNr(int seqNr) {
        this.seqNr = seqNr;
    }

    public int getJpegSize() {
        return jpegSize;
    }

    public void setJpegSize(int jpegSize) {
        this.jpegSize = jpegSize;
    }

    abstract void upload(GLImage img);

    abstract boolean isComplete();

    abstract void waitForMap();
}
