/*
 * Stand-in for TWL's DynamicImage (TWL is served by no registry): an image whose pixels are
 * uploaded by the caller.
 */
package de.matthiasmann.twl.renderer;

import java.nio.ByteBuffer;

public interface DynamicImage extends Image {

    enum Format {
        RGBA
    }

    void update(ByteBuffer data, Format format);

    void destroy();
}
