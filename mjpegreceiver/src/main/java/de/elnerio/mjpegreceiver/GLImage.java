/*
 * Holds one displayed frame as three rectangle textures, full-width Y and half-width Cb and Cr,
 * and draws them as one textured quad. Callers bind a pixel buffer before uploading each plane at
 * an offset into it. hasData keeps one bit per plane, so nothing is drawn until all three planes
 * have been uploaded at least once.
 */
package de.elnerio.mjpegreceiver;

import org.lwjgl.opengl.ARBTextureRectangle;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public class GLImage {
    private final int width;
    private final int height;

    private final GLTexture texY;
    private final GLTexture texCB;
    private final GLTexture texCR;

    private boolean evenField;
    private int hasData;


    public GLImage(int width, int height) {
        this.width = width;
        this.height = height;
        // Pads the texture size while the fields keep the real size: 700x570 becomes 704x576. With
        // 16-pixel padding, the half-width chroma still spans whole 8-pixel blocks.
        width = (width + 15) & ~15;
        height = (height + 7) & ~7;
        this.texY = new GLTexture(width, height);
        this.texCB = new GLTexture(width / 2, height);
        this.texCR = new GLTexture(width / 2, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean compareSize(DecodedJPEG jpeg) {
        // Compares the padded texture size with the frame's block grid, which is also a multiple
        // of 8.
        return texY.getWidth() == jpeg.getWidthDCT() * 8 &&
                texY.getHeight() == jpeg.getHeightDCT() * 8;
    }

    public void release() {
        texY.release();
        texCB.release();
        texCR.release();
    }

    public void render(int x0, int y, int w, int h, boolean scaleV) {
        // 7 means the Y, Cb and Cr bits are all set.
        if (hasData != 7)
            return;
        float y0 = y;
        // When scaleV is false, an even field is drawn one source row lower at screen scale; h
        // 1152 over height 576 moves it 2.
        if (evenField && !scaleV)
            y0 += (float)h/height;
        // Binds Cr, Cb and Y to units 2, 1 and 0, ending with unit 0 active.
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        texCR.bind();
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        texCB.bind();
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        texY.bind();

        float tx0 = 0;
        float ty0 = 0;
        // Rectangle textures take pixel coordinates, so these run to the unpadded size, which also
        // crops the padding.
        float tx1 = width;
        float ty1 = height;
        GL11.glEnable(ARBTextureRectangle.GL_TEXTURE_RECTANGLE_ARB);
        GL11.glBegin(GL11.GL_QUADS);
        {
            GL11.glTexCoord2f(tx0, ty0);
            GL11.glVertex2f(x0, y0);
            GL11.glTexCoord2f(tx0, ty1);
            GL11.glVertex2f(x0, y0 + h);
            GL11.glTexCoord2f(tx1, ty1);
            GL11.glVertex2f(x0 + w, y0 + h);
            GL11.glTexCoord2f(tx1, ty0);
            GL11.glVertex2f(x0 + w, y0);
        }
        GL11.glEnd();
        GL11.glDisable(ARBTextureRectangle.GL_TEXTURE_RECTANGLE_ARB);
    }

    public void setEvenField(boolean evenField) {
        this.evenField = evenField;
    }

    public void uploadY(int offset) {
        texY.upload(offset);
        hasData |= 1;

    }

    public void uploadCB(int offset) {
        texCB.upload(offset);
        hasData |= 2;
    }

    public void uploadCR(int offset) {
        texCR.upload(offset);
        hasData |= 4;
    }
}
