/*
 * Stand-in for TWL's LWJGLRenderer (TWL is served by no registry): the viewport, a millisecond
 * clock, and dynamic images held in RGBA GL textures drawn as textured quads.
 */
package de.matthiasmann.twl.renderer.lwjgl;

import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.renderer.DynamicImage;
import de.matthiasmann.twl.renderer.Image;
import de.matthiasmann.twl.renderer.Renderer;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public class LWJGLRenderer implements Renderer {

    private int width;
    private int height;

    public LWJGLRenderer() {
        width = Display.getWidth();
        height = Display.getHeight();
    }

    public void setViewport(int x, int y, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimeMillis() {
        return System.nanoTime() / 1000000L;
    }

    @Override
    public DynamicImage createDynamicImage(int width, int height) {
        return new TextureImage(width, height);
    }

    static final class TextureImage implements DynamicImage {

        private final int width;
        private final int height;
        private int id;

        TextureImage(int width, int height) {
            this.width = width;
            this.height = height;
            id = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public void update(ByteBuffer data, Format format) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, height, GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE, data);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }

        @Override
        public void draw(AnimationState animState, int x, int y) {
            draw(animState, x, y, width, height);
        }

        @Override
        public void draw(AnimationState animState, int x, int y, int w, int h) {
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glColor4f(1f, 1f, 1f, 1f);
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(0f, 0f);
            GL11.glVertex2f(x, y);
            GL11.glTexCoord2f(0f, 1f);
            GL11.glVertex2f(x, y + h);
            GL11.glTexCoord2f(1f, 1f);
            GL11.glVertex2f(x + w, y + h);
            GL11.glTexCoord2f(1f, 0f);
            GL11.glVertex2f(x + w, y);
            GL11.glEnd();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
        }

        @Override
        public Image createTintedVersion(Color color) {
            // The image is returned untinted, while TWL returns an image drawn in the given
            // colour.
            return this;
        }

        @Override
        public void destroy() {
            if (id != 0) {
                GL11.glDeleteTextures(id);
                id = 0;
            }
        }
    }
}
