/*
 * Receives JPEG thumbnails over a websocket and routes them to per-channel ThumbnailImage objects.
 * connect registers a ThumbnailListener with the ConnectionManager; the listener tracks which
 * channel the next frame belongs to, hands decoding to GUI.invokeAsync, and completed passes each
 * decoded Thumbnail to handleImage. Pixel buffers come from BufferPool and end up released either
 * by a ThumbnailImage or here.
 */
package de.elnerio.avsbox.network;

import de.matthiasmann.jpegdecoder.JPEGDecoder;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.renderer.Renderer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import javax.xml.bind.DatatypeConverter;

public class ThumbnailReceiver {

    private static final String WEBSOCKET_URL = "socketJpgBinary";

    private final ConnectionManager connectionManager;
    private ThumbnailListener listener;
    private ConnectionManager.Sender sender;
    /**
     * Indexed by channel and sized by maxViewers; entries are made lazily by the getters, and only
     * channels with an entry receive frames.
     */
    private final ThumbnailImage[] images;
    private final Renderer renderer;

    /**
     * Decoded frame: channel, size and a pooled pixel buffer whose limit is exactly width*height*4
     * bytes.
     */
    public static class Thumbnail {

        final int channel;
        final int width;
        final int height;
        final ByteBuffer bb;

        Thumbnail(int channel, int width, int height, ByteBuffer bb) {
            this.channel = channel;
            this.width = width;
            this.height = height;
            this.bb = bb;
        }

        public int getChannel() {
            return channel;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public ByteBuffer getByteBuffer() {
            return bb;
        }
    }

    public ThumbnailReceiver(ConnectionManager connectionManager, Renderer renderer, int maxViewers) {
        this.connectionManager = connectionManager;
        this.images = new ThumbnailImage[maxViewers];
        this.renderer = renderer;
    }

    /**
     * Registers only once; later calls before disconnect are ignored, so the first GUI stays in
     * use.
     */
    public void connect(GUI gui) {
        if (listener == null) {
            listener = new ThumbnailListener(gui);
            sender = connectionManager.addListener(WEBSOCKET_URL, listener);
        }
    }

    public void disconnect() {
        if (listener != null) {
            connectionManager.removeListener(WEBSOCKET_URL, listener);
            listener = null;
            sender = null;
        }
    }

    public ThumbnailImage getThumbnailImage(int channel) {
        ThumbnailImage img = images[channel];
        if (img == null) {
            img = new ThumbnailImage(renderer);
            images[channel] = img;
        }
        return img;
    }

    /**
     * Width and height matter only when the entry is created; an existing entry, even one from
     * getThumbnailImage, is returned as is.
     */
    public ThumbnailImage getThumbnailImageWithSize(int channel, int width, int height) {
        ThumbnailImage img = images[channel];
        if (img == null) {
            img = new ThumbnailImage(renderer, width, height);
            images[channel] = img;
        }
        return img;
    }    

    /**
     * Ownership of the buffer moves to the image; for a channel out of range or without an image
     * it goes back to the pool at once.
     */
    void handleImage(Thumbnail thumbnail) {
        int channel = thumbnail.getChannel();
        if (channel >= 0 && channel < images.length && images[channel] != null) {
            images[channel].handleImage(thumbnail);
        } else {
            BufferPool.releaseByteBuffer(thumbnail.getByteBuffer());
        }
    }

    Thumbnail decodeThumbnail(int channel, WebSocketMsg msg) throws IOException {
        byte[] data;
        // TEXT frames carry the JPEG as base64, any other opcode the raw bytes.
        if (msg.getOpcode() == WebSocketMsg.Opcode.TEXT) {
            data = DatatypeConverter.parseBase64Binary(msg.getUTF8());
        } else {
            data = msg.getData();
        }
        JPEGDecoder decoder = new JPEGDecoder(new ByteArrayInputStream(data));
        decoder.decodeHeader();

        if (decoder.startDecode()) {
            final int width = decoder.getImageWidth();
            final int height = decoder.getImageHeight();
            // Guards the int buffer size: 30000x20000 needs 2,400,000,000 bytes, above
            // Integer.MAX_VALUE, so it throws instead of overflowing.
            if (width <= 0 || height <= 0 || (long) width * height * 4 > Integer.MAX_VALUE) {
                throw new IOException("Invalid thumbnail size: " + width + "x" + height);
            }
            ByteBuffer bb = BufferPool.getByteBuffer(width * height * 4);
            decoder.decodeRGB(bb, width * 4, decoder.getNumMCURows());
            // Rewinds to 0 and trims the limit to the pixel byte count, whatever capacity the
            // pooled buffer has.
            bb.clear();
            bb.limit(width * height * 4);
            return new Thumbnail(channel, width, height, bb);
        } else {
            return null;
        }
    }

    class ThumbnailListener implements WebSocketClient2.Listener, GUI.AsyncCompletionListener<Thumbnail> {

        private final GUI gui;
        /**
         * Channel from the latest 2-byte control message; every later frame is tagged with it
         * until the next one arrives.
         */
        private int nextChannel;

        ThumbnailListener(GUI gui) {
            if (gui == null) {
                throw new NullPointerException("gui");
            }
            this.gui = gui;
        }

        @Override
        public void connected(WebSocketClient2 client) {
            // Sends a fixed JSON subscribe request each time the socket connects.
            sender.send("{\"CV\":\"1\",\"CT\":\"EV\",\"OBA\":{\"OBC\":\"JpgGen\",\"OBI\":\"0\",\"OPA\":{\"OPC\":\"subscribe\",\"PAA\":\"\"}}}");

        }

        @Override
        public void msgReceived(WebSocketClient2 client, final WebSocketMsg msg) {
            // A close is handled on the GUI thread through invokeLater, which removes this
            // listener.
            if (msg.getOpcode() == WebSocketMsg.Opcode.CLOSE) {
                gui.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        disconnect();
                    }
                });
            }
            // A 2-byte TEXT message starting with 1 selects the channel; the second byte is
            // signed, so values 128 to 255 turn negative and their frames are dropped in
            // handleImage.
            if (msg.getOpcode() == WebSocketMsg.Opcode.TEXT && msg.getLength() == 2) {
                if (msg.getData()[0] == 1) {
                    nextChannel = msg.getData()[1];
                }
            } else if (msg.getLength() > 100) {
                // Messages over 100 bytes count as images; the channel is copied now because
                // nextChannel can change before the decode runs, and messages matching neither
                // case are ignored.
                final int channel = nextChannel;
                gui.invokeAsync(new Callable<Thumbnail>() {
                    @Override
                    public Thumbnail call() throws Exception {
                        return decodeThumbnail(channel, msg);
                    }
                }, this);
            }
        }

        @Override
        public void error(WebSocketClient2 client, IOException ex) {
            System.err.println("ThumbnailSocket error");
            ex.printStackTrace();
        }

        @Override
        public void cantSend(WebSocketClient2 client) {
        }

        @Override
        public void completed(Thumbnail result) {
            // decodeThumbnail gives null for a frame whose decoding cannot start; it is dropped.
            if (result != null) {
                handleImage(result);
            }
        }

        @Override
        public void failed(Exception ex) {
            ex.printStackTrace();
        }
    }

}
