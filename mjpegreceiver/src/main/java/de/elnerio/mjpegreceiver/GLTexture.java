/*
 * Wraps one OpenGL rectangle texture of single-channel 8-bit luminance with a fixed size. The
 * constructor reserves storage and sets linear filtering, upload refills the whole texture from
 * the currently bound pixel buffer, and release frees it.
 */
package de.elnerio.mjpegreceiver;

import static org.lwjgl.opengl.ARBTextureRectangle.GL_TEXTURE_RECTANGLE_ARB;
import static org.lwjgl.opengl.GL11.*;

import java.nio.ByteBuffer;

public final class GLTexture {
	
	private final int width;
	private final int height;
	private final int texID;
	
	public GLTexture(int width, int height) {
		this.width = width;
		this.height = height;

		// The texture must be bound before glTexImage2D and glTexParameteri, because both act on
		// the current rectangle binding.
		texID = glGenTextures();
		bind();
		
		// allocate reserved texture memory
		// TODO: minmaps useful?
		glTexImage2D(
				GL_TEXTURE_RECTANGLE_ARB, 0, // level
				GL_LUMINANCE, // texture format, we only use luminance
				width, height,
				0, // border width
				GL_LUMINANCE, GL_UNSIGNED_BYTE,
				(ByteBuffer) null); // allocate only
		
		glTexParameteri(GL_TEXTURE_RECTANGLE_ARB, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		glTexParameteri(GL_TEXTURE_RECTANGLE_ARB, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * Frees the GL texture; the object is not usable for binding or uploading afterwards.
	 */
	public void release() {
		glDeleteTextures(texID);
	}
	
	/**
	 * With an integer offset, LWJGL reads the pixels from the bound pixel unpack buffer starting
	 * at that byte offset, so such a buffer must be bound first. The upload is always the full
	 * width times height, one byte per texel.
	 */
	public void upload(int offset) {
		bind();
		glTexSubImage2D(
				GL_TEXTURE_RECTANGLE_ARB, 0, //Level
				0, 0, width, height,
				GL_LUMINANCE, GL_UNSIGNED_BYTE,
				offset
		);
	}

	public void bind() {
		glBindTexture(GL_TEXTURE_RECTANGLE_ARB, texID);
	}
}
