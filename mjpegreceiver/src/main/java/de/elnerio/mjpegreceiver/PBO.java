/*
 * Wraps one OpenGL pixel-unpack buffer of fixed size for streaming texture data. A caller binds
 * it, maps it, fills getMappedBuffer, unmaps it, uploads while it is still bound, and then
 * unbinds. Every map discards the old contents.
 */
package de.elnerio.mjpegreceiver;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.ARBMapBufferRange;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;

public class PBO {

    /**
     * Whether ARB_map_buffer_range is available, checked once in the context that is current at
     * construction.
     */
    private final boolean supportsMBR;
    private final int id;
    private final int size;
    private ByteBuffer bb;

    /**
     * Needs a current GL context. It allocates size bytes for streaming use and leaves no unpack
     * buffer bound.
     */
    public PBO(int size) {
        this.id = GL15.glGenBuffers();
        this.size = size;
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, id);
        GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, size, GL15.GL_STREAM_DRAW);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        this.supportsMBR = GLContext.getCapabilities().GL_ARB_map_buffer_range;
    }

    public void release() {
        GL15.glDeleteBuffers(id);
    }

    /**
     * Null until the first map; after unmap, the returned buffer must not be written.
     */
    public ByteBuffer getMappedBuffer() {
        return bb;
    }

    public void bind() {
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, id);
    }

    /**
     * Acts on whatever buffer is bound to the unpack target, so bind must come first. The previous
     * ByteBuffer is passed in so LWJGL can reuse that object.
     */
    public void map() {
        if (supportsMBR) {
            // Invalidate lets the driver drop the old data, and unsynchronized skips waiting for
            // pending GPU reads.
            bb = ARBMapBufferRange.glMapBufferRange(GL21.GL_PIXEL_UNPACK_BUFFER, 0, size,
                    GL30.GL_MAP_INVALIDATE_BUFFER_BIT | GL30.GL_MAP_WRITE_BIT | GL30.GL_MAP_UNSYNCHRONIZED_BIT, bb);
        } else {
            // Re-specifying the storage orphans the old data, so the plain map does not wait on
            // pending uploads.
            GL15.glBufferData(GL21.GL_PIXEL_UNPACK_BUFFER, size, GL15.GL_STREAM_DRAW);
            bb = GL15.glMapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER,
                    GL15.GL_WRITE_ONLY, size, bb);
        }
    }

    public void unmap() {
        GL15.glUnmapBuffer(GL21.GL_PIXEL_UNPACK_BUFFER);
    }

    public void unbind() {
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
    }
}
