/*
 * Supplies one decoding backend: its image class, setup, decoder-thread count, new images and
 * decoders, and teardown.
 */
package de.elnerio.mjpegreceiver;

public interface DecoderFactory<T extends DecodedJPEG> {
    public Class<T> getDecodedJPEGClass();
    public void prepare();
    public int getNumDecoders();
    public T createDecodedJPEG();
    public AbstractDecoder<T> createDecoder(MJPEGReceiver receiver);
    public void release();
}
