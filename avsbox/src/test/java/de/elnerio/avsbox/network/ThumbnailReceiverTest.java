package de.elnerio.avsbox.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.renderer.DynamicImage;
import de.matthiasmann.twl.renderer.Image;
import de.matthiasmann.twl.renderer.Renderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ThumbnailReceiverTest {

    /** Keeps the size and the pixels of the last upload of each image it made. */
    static final class UploadRecorder implements Renderer {
        int width, height;
        byte[] pixels;

        @Override
        public DynamicImage createDynamicImage(final int w, final int h) {
            return new DynamicImage() {
                @Override
                public void update(ByteBuffer data, Format format) {
                    width = w;
                    height = h;
                    pixels = new byte[data.remaining()];
                    data.duplicate().get(pixels);
                }

                @Override
                public void destroy() {
                }

                @Override
                public int getWidth() {
                    return w;
                }

                @Override
                public int getHeight() {
                    return h;
                }

                @Override
                public void draw(AnimationState as, int x, int y) {
                }

                @Override
                public void draw(AnimationState as, int x, int y, int dw, int dh) {
                }

                @Override
                public Image createTintedVersion(Color color) {
                    return this;
                }
            };
        }

        @Override
        public long getTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public int getWidth() {
            return 0;
        }

        @Override
        public int getHeight() {
            return 0;
        }
    }

    private static byte[] jpeg(int width, int height, java.awt.Color color) throws Exception {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bos);
        return bos.toByteArray();
    }

    @Test
    public void channelFrameThenJpegReachesThatChannelsImage() throws Exception {
        UploadRecorder renderer = new UploadRecorder();
        GUI gui = new GUI(new Widget(), renderer);
        ThumbnailReceiver tr = new ThumbnailReceiver(new ConnectionManager("test"), renderer, 4);
        ThumbnailImage image = tr.getThumbnailImage(2);
        ThumbnailReceiver.ThumbnailListener listener = tr.new ThumbnailListener(gui);
        // a frame whose decoding could not start comes back as null and is dropped
        listener.completed(null);

        listener.msgReceived(null, new WebSocketMsg(true, WebSocketMsg.Opcode.TEXT, new byte[]{1, 2}));
        listener.msgReceived(null, new WebSocketMsg(true, WebSocketMsg.Opcode.BINARY, jpeg(64, 32, java.awt.Color.BLUE)));
        long end = System.currentTimeMillis() + 5000;
        while (renderer.pixels == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            gui.update();
            image.draw(null, 0, 0, 64, 32);
        }
        assertEquals(64, renderer.width);
        assertEquals(32, renderer.height);
        assertEquals(64 * 32 * 4, renderer.pixels.length);
        // RGBA: blue, opaque
        assertTrue(renderer.pixels[0] == 0 && renderer.pixels[1] == 0 && (renderer.pixels[2] & 0xff) > 240
                && renderer.pixels[3] == (byte) 255);
    }

    @Test
    public void frameForAChannelNobodyAskedForGoesBackToThePool() throws Exception {
        ThumbnailReceiver tr = new ThumbnailReceiver(new ConnectionManager("test"), new UploadRecorder(), 4);
        byte[] red = jpeg(4096, 1, java.awt.Color.RED);
        ThumbnailReceiver.Thumbnail t = tr.decodeThumbnail(3, new WebSocketMsg(true, WebSocketMsg.Opcode.BINARY, red));
        tr.handleImage(t);
        // the pool hands the same buffer out again, still holding the picture
        ByteBuffer again = BufferPool.getByteBuffer(4096 * 4);
        assertTrue(again == t.getByteBuffer());
        assertEquals((byte) 255, again.get(3));
    }
}
