/*
 * Decodes on the OpenCL path. Each thread entropy-decodes a frame into raw coefficients with
 * decodeRAW and puts the image on a private two-slot queue. poll then moves images onto
 * readyImages and enqueues the IDCT kernels on the Y and C command queues, uploading new
 * dequantization tables when q changes. The factory creates both command queues in prepare and
 * shares them, with one wait buffer, across all of its decoders and images. prepare must therefore
 * run before createDecodedJPEG or createDecoder.
 */
package de.elnerio.mjpegreceiver;

import de.elnerio.mjpegreceiver.jpeg.DequantTable;
import de.elnerio.mjpegreceiver.jpeg.JPEGDecoder;
import de.elnerio.mjpegreceiver.opencl.IDCTCommandQueue;
import de.elnerio.mjpegreceiver.opencl.IDCTOpenCL;
import de.elnerio.mjpegreceiver.opencl.IDCTWorkBufferFactory;

import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;

public class DecoderOpenCL extends AbstractDecoder<DecodedJPEGOpenCL> {
    private final JPEGDecoder decoder;
    private final ArrayBlockingQueue<DecodedJPEGOpenCL> queue;
    private final IDCTCommandQueue cqY;
    private final IDCTCommandQueue cqC;

    public static DecoderFactory<DecodedJPEGOpenCL> createFactory(final IDCTOpenCL openCL, final IDCTWorkBufferFactory wbFactory) {
        return new DecoderFactory<DecodedJPEGOpenCL>() {
            private final ArrayList<DecodedJPEGOpenCL> allWorkBuffers = new ArrayList<>();
            private final PointerBuffer waitBuffer = PointerBuffer.allocateDirect(2);
            private final static int MAX_SIZE = 255 * 255;

            private IDCTCommandQueue cqY;
            private IDCTCommandQueue cqC;

            @Override
            public Class<DecodedJPEGOpenCL> getDecodedJPEGClass() {
                return DecodedJPEGOpenCL.class;
            }

            @Override
            public void prepare() {
                cqY = new IDCTCommandQueue(wbFactory, openCL, MAX_SIZE);
                cqC = new IDCTCommandQueue(wbFactory, openCL, MAX_SIZE);
            }

            @Override
            public int getNumDecoders() {
                return 2;
            }

            @Override
            public DecodedJPEGOpenCL createDecodedJPEG() {
                // Names come from the list size, so images get work buffers "Y0"/"C0", "Y1"/"C1"
                // and so on; after release they restart at 0.
                String name = Integer.toString(allWorkBuffers.size());
                DecodedJPEGOpenCL jpeg = new DecodedJPEGOpenCL(cqY.getCommandQueue(), cqC.getCommandQueue(), wbFactory, name, waitBuffer, MAX_SIZE);
                allWorkBuffers.add(jpeg);
                return jpeg;
            }

            @Override
            public AbstractDecoder<DecodedJPEGOpenCL> createDecoder(MJPEGReceiver receiver) {
                return new DecoderOpenCL(receiver, openCL, cqY, cqC);
            }

            @Override
            public void release() {
                // The null checks let release run before prepare or a second time without error.
                if (cqY != null) {
                    cqY.release();
                    cqY = null;
                }
                if (cqC != null) {
                    cqC.release();
                    cqC = null;
                }
                // Only empties the naming list; each image releases its work buffers through its
                // own release.
                allWorkBuffers.clear();
            }
        };
    }

    DecoderOpenCL(MJPEGReceiver receiver, IDCTOpenCL openCL, IDCTCommandQueue cqY, IDCTCommandQueue cqC) {
        // readyImages can hold 10 images, while the two-slot queue limits how far the thread runs
        // ahead of poll.
        super(receiver, DecodedJPEGOpenCL.class, 10);
        this.decoder = new JPEGDecoder();
        this.queue = new ArrayBlockingQueue<>(2);
        this.cqY = cqY;
        this.cqC = cqC;
    }

    @Override
    void decompress(MJPEGReceiver.FrameBuffer in, DecodedJPEGOpenCL img) throws IOException {
        int width = in.widthDCT;
        int height = in.heightDCT;
        // One coefficient per luma pixel, e.g. 90x72 blocks gives 414720.
        int size = width * height * 64;

        ShortBuffer bufY = img.getInputBufferY();
        ShortBuffer bufC = img.getInputBufferC();
        bufY.clear().limit(size);
        // Cb and Cr each take half the width in blocks, rounded up.
        bufC.clear().limit((width + 1) / 2 * height * 2 * 64);
        // Zeroing first makes any coefficient the decoder does not write read as zero, not as a
        // value left from the previous frame.
        BufferUtils.zeroBuffer(bufY);
        BufferUtils.zeroBuffer(bufC);
        decoder.setSize(in.widthDCT, in.heightDCT);
        // Cb is written at offset 0 and Cr right after it, in the same chroma buffer.
        decoder.decodeRAW(in.buffer, 0, in.offset, bufY, img.getOffsetY(), bufC, img.getOffsetCB(), img.getOffsetCR());
    }

    @Override
    void finishJPEG(DecodedJPEGOpenCL jpeg) throws InterruptedException {
        // Blocks while two images wait for poll.
        queue.put(jpeg);
    }

    @Override
    void release() {
    }

    @Override
    void poll() {
        // Stops while one slot of readyImages is still free, so the offer below always has room;
        // with capacity 10, at most 9 images are queued.
        while (readyImages.remainingCapacity() > 1) {
            DecodedJPEGOpenCL jpeg = queue.poll();
            if (jpeg == null)
                break;
            // The dequantization tables sit in the queues that both decoders share, so they are
            // uploaded only when the queues hold the table of another q. The queues' starting
            // value of -1 forces the first upload.
            if (jpeg.getQ() != cqY.getDequantQ())
                updateQuantTable(jpeg.getQ());
            int width = jpeg.getWidthDCT();
            int height = jpeg.getHeightDCT();
            cqY.queueKernel(jpeg.wbY, width, height);
            // Cb and Cr are stacked, so the chroma kernel runs on half the width rounded up and
            // twice the height: 45x36 blocks becomes 23x72.
            cqC.queueKernel(jpeg.wbC, (width + 1) / 2, height * 2);
            readyImages.offer(jpeg);
        }
    }

    private void updateQuantTable(int q) {
        // Y and C get separate tables built from the same q, each tagged with q in its queue.
        DequantTable dq = new DequantTable(q);
        cqY.initializeDequantTable(q, dq.getDequantYOpenCL());
        cqC.initializeDequantTable(q, dq.getDequantCOpenCL());
    }
}
