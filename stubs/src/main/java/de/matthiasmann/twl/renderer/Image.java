/*
 * Stand-in for TWL's Image (TWL is served by no registry).
 */
package de.matthiasmann.twl.renderer;

import de.matthiasmann.twl.Color;

public interface Image {

    int getWidth();

    int getHeight();

    void draw(AnimationState animState, int x, int y);

    void draw(AnimationState animState, int x, int y, int width, int height);

    Image createTintedVersion(Color color);
}
