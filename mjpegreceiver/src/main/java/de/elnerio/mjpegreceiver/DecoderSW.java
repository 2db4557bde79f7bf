/*
 * Decodes in software. Each thread writes a frame directly into a DecodedJPEGSW's mapped PBO as Y,
 * Cb and Cr planes, and rebuilds its dequantization table only when q changes. finishJPEG blocks
 * until readyImages, which holds two images, has room. The factory needs no setup and runs three
 * threads; poll and release do nothing.
 */
package de.elnerio.mjpegreceiver;

import de.elnerio.mjpegreceiver.jpeg.DequantTable;
import de.elnerio.mjpegreceiver.jpeg.JPEGDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public class DecoderSW extends AbstractDecoder<DecodedJPEGSW> {
    public static final DecoderFactory<DecodedJPEGSW> FACTORY = new DecoderFactory<DecodedJPEGSW>() {

        // Upper bound on blocks per frame: 255x255 blocks, up to 2040x2040 pixels.
        private static final int MAX_SIZE = 255 * 255;

        @Override
        public Class<DecodedJPEGSW> getDecodedJPEGClass() {
            return DecodedJPEGSW.class;
        }

        @Override
        public void prepare() {
        }

        @Override
        public int getNumDecoders() {
            return 3;
        }

        @Override
        public DecodedJPEGSW createDecodedJPEG() {
            return new DecodedJPEGSW(MAX_SIZE);
        }

        @Override
        public AbstractDecoder<DecodedJPEGSW> createDecoder(MJPEGReceiver receiver) {
            return new DecoderSW(receiver);
        }

        @Override
        public void release() {
        }
    };

    private final JPEGDecoder decoder;
    private DequantTable dequantTable;
    /**
     * The q that dequantTable was built for; -1 means none has been built yet.
     */
    private int q = -1;

    DecoderSW(MJPEGReceiver receiver) {
        super(receiver, DecodedJPEGSW.class, 2);
        this.decoder = new JPEGDecoder();
    }

    @Override
    void decompress(MJPEGReceiver.FrameBuffer in, DecodedJPEGSW jpeg) throws IOException {
        ByteBuffer bb = jpeg.getMappedBuffer();
        // Resets position and limit so the whole mapped buffer can be written at the absolute
        // plane offsets.
        bb.clear();
        if (q != in.q) {
            q = in.q;
            dequantTable = new DequantTable(q);
        }
        decoder.setSize(in.widthDCT, in.heightDCT);
        decoder.decodeYUV(in.buffer, 0, in.offset, dequantTable, bb, jpeg.getOffsetY(), jpeg.getOffsetCB(), jpeg.getOffsetCR(), jpeg.getStrideY(), jpeg.getStrideC());
    }

    @Override
    void finishJPEG(DecodedJPEGSW jpeg) throws InterruptedException {
        // Blocks while two decoded images wait to be taken.
        readyImages.put(jpeg);
    }

    @Override
    void release() {
    }

    @Override
    void poll() {
    }
}
