/*
 * Stand-in for TWL's Renderer (TWL is served by no registry).
 */
package de.matthiasmann.twl.renderer;

public interface Renderer {

    DynamicImage createDynamicImage(int width, int height);

    long getTimeMillis();

    int getWidth();

    int getHeight();
}
