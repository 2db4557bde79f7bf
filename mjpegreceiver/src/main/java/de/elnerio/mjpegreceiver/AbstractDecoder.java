/*
 * Runs a decoder thread loop that takes an empty image from the receiver and gets a filled frame
 * buffer for it. It copies the frame's field parity, q, block size and compressed length into the
 * image, lets the subclass decompress it, then returns the buffer and passes the image on through
 * finishJPEG. Subclasses choose how finished images reach readyImages, a bounded queue they size.
 */
package de.elnerio.mjpegreceiver;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

public abstract class AbstractDecoder<T extends DecodedJPEG> implements Runnable {
    protected final MJPEGReceiver receiver;
    protected final ArrayBlockingQueue<T> readyImages;
    private final Class<T> clazz;

    public AbstractDecoder(MJPEGReceiver receiver, Class<T> clazz, int numImages) {
        this.receiver = receiver;
        this.clazz = clazz;
        readyImages = new ArrayBlockingQueue<>(numImages);
    }

    @Override
    public void run() {
        try {
            while (! Thread.interrupted()) {
                T jpeg = clazz.cast(receiver.getImage());
                MJPEGReceiver.FrameBuffer buf = receiver.getReadyBuf(jpeg);
                // A frame that fails to decode is dropped without a message, but its image still
                // goes through finishJPEG.
                try {
                    jpeg.setEvenField(buf.evenField);
                    jpeg.setQ(buf.q);
                    jpeg.setSizeDCT(buf.widthDCT, buf.heightDCT);
                    jpeg.setJpegSize(buf.offset);
                    decompress(buf, jpeg);
                } catch (Exception ex) {
                } finally {
                    // Running in finally means the receiver gets its buffer back and the image
                    // moves on whether or not decompress succeeded.
                    receiver.putEmptyBuf(buf);
                    finishJPEG(jpeg);
                }
            }
        } catch (InterruptedException ex) {
        } catch (Exception ex) {
            // An interrupt ends the thread quietly; any other exception is logged and also ends
            // it.
            MJPEGReceiver.getLogger().log(Level.SEVERE, "Exception in Decoder.run()", ex);
        }
    }

    abstract void decompress(MJPEGReceiver.FrameBuffer buf, T jpeg) throws IOException;
    abstract void finishJPEG(T jpeg) throws InterruptedException;

    abstract void release();
    abstract void poll();
}
