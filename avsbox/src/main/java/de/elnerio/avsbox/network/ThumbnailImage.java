/*
 * Shows the latest decoded thumbnail frame for one channel as a TWL image. handleImage stores the
 * newest pixel buffer as pending, and every draw first runs update, which uploads it into a
 * DynamicImage (recreating the image when the frame size changes) and returns the buffer to
 * BufferPool. A thumbnail with no new frame for a while is hidden, and instances built with a
 * fixed size draw a solid color in its place.
 */
package de.elnerio.avsbox.network;

import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.renderer.DynamicImage;
import de.matthiasmann.twl.renderer.Image;
import de.matthiasmann.twl.renderer.Renderer;

import java.nio.ByteBuffer;

public class ThumbnailImage implements Image {

    /**
     * Milliseconds on the renderer clock; a thumbnail with no newer frame for longer than this
     * stops being drawn.
     */
    private static final int THUMBNAIL_TIMEOUT = 300;

    private final Renderer renderer;
    private DynamicImage image;
    /**
     * Pending frame from BufferPool, released either when a newer frame replaces it or by update
     * after upload, so at most one pooled buffer is held.
     */
    private ByteBuffer nextImageBuffer;
    private int nextImageWidth;
    private int nextImageHeight;
    private long lastThumbnailTime;
    private boolean hasThumbnail;
    private final boolean colorImg;
    private final int color = 0x121212BF;

    public ThumbnailImage(Renderer renderer) {
        this.renderer = renderer;
        this.colorImg = false;

    }

    /**
     * Makes the image at once and flags a color placeholder, so while no fresh frame is shown a
     * solid fill is drawn instead of nothing.
     */
    public ThumbnailImage(Renderer renderer, int width, int height) {
        this.renderer = renderer;
        this.image = renderer.createDynamicImage(width, height);
        this.nextImageWidth = width;
        this.nextImageHeight = height;
        this.hasThumbnail = true;
        this.colorImg = true;

    }

    void handleImage(ThumbnailReceiver.Thumbnail thumbnail) {
        // Only the newest frame is kept; an older one that was never drawn goes back to the pool
        // here.
        if (nextImageBuffer != null) {
            BufferPool.releaseByteBuffer(nextImageBuffer);
        }
        nextImageBuffer = thumbnail.getByteBuffer();
        nextImageWidth = thumbnail.getWidth();
        nextImageHeight = thumbnail.getHeight();
    }

    private void update() {
        if (nextImageBuffer != null) {
            // A different frame size needs a new image: a 160x90 image receiving a 320x180 frame
            // is destroyed and replaced before the upload.
            if (image == null || image.getWidth() != nextImageWidth || image.getHeight() != nextImageHeight) {
                if (image != null) {
                    image.destroy();
                }
                image = renderer.createDynamicImage(nextImageWidth, nextImageHeight);
            }
            if (image != null) {
                image.update(nextImageBuffer, DynamicImage.Format.RGBA);
                lastThumbnailTime = renderer.getTimeMillis();
                hasThumbnail = true;
            }
            BufferPool.releaseByteBuffer(nextImageBuffer);
            nextImageBuffer = null;
        } else {
            // Reached only when no frame is pending; the flag turns true again with the next
            // uploaded frame.
            if (image != null && hasThumbnail
                    && renderer.getTimeMillis() - lastThumbnailTime > THUMBNAIL_TIMEOUT) {
                hasThumbnail = false;
            }
        }
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public void draw(AnimationState animState, int x, int y) {
        update();
        if (image != null) {
            if (hasThumbnail) {
                image.draw(animState, x, y);
            } else if (colorImg) {
                drawColorImg(animState, x, y, nextImageWidth, nextImageHeight);
            }
        }
    }

    @Override
    public void draw(AnimationState animState, int x, int y, int width, int height) {
        update();
        if (image != null) {
            if (hasThumbnail) {
                image.draw(animState, x, y, width, height);
            } else if (colorImg) {
                drawColorImg(animState, x, y, width, height);
            }
        }
    }

    @Override
    public Image createTintedVersion(Color color) {
        return this;
    }

    /**
     * Relies on the image being nextImageWidth by nextImageHeight pixels, which holds after
     * update; the pooled buffer gets one packed color int per pixel and is rewound by clear so the
     * upload reads from the start.
     */
    private void drawColorImg(AnimationState animState, int x, int y, int width, int height) {
        ByteBuffer bb = BufferPool.getByteBuffer(nextImageWidth * nextImageHeight * 4);

        for (int i = 0; i < nextImageWidth * nextImageHeight; i++) {
            bb.putInt(color);
        }
        bb.clear();

        image.update(bb, DynamicImage.Format.RGBA);
        BufferPool.releaseByteBuffer(bb);

        image.draw(animState, x, y, width, height);
    }
}
