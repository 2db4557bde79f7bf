/*
 * Stores a frame for the OpenCL path in two work buffers, one for luma and one holding both chroma
 * planes, each created on its own command queue. The decoder fills their mapped short buffers with
 * coefficients. upload then binds each buffer's PBO as the unpack source while GLImage copies the
 * planes into textures. waitForMap gathers the buffers' pending map events and blocks on them.
 */
package de.elnerio.mjpegreceiver;

import de.elnerio.mjpegreceiver.opencl.IDCTWorkBuffer;
import de.elnerio.mjpegreceiver.opencl.IDCTWorkBufferFactory;

import java.nio.ShortBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLCommandQueue;
import org.lwjgl.opengl.ARBBufferObject;
import org.lwjgl.opengl.ARBPixelBufferObject;

public class DecodedJPEGOpenCL extends DecodedJPEG {
    final IDCTWorkBuffer wbY;
    final IDCTWorkBuffer wbC;
    /**
     * Supplied by the factory, which gives the same two-slot buffer to every image it creates.
     */
    private final PointerBuffer waitBuffer;

    public DecodedJPEGOpenCL(CLCommandQueue cqY, CLCommandQueue cqC, IDCTWorkBufferFactory wbFactory, String name, PointerBuffer waitBuffer, int maxSize) {
        wbY = wbFactory.create("Y".concat(name), cqY, maxSize);
        wbC = wbFactory.create("C".concat(name), cqC, maxSize);
        this.waitBuffer = waitBuffer;
    }

    ShortBuffer getInputBufferY() {
        return wbY.getMappedBuffer();
    }

    ShortBuffer getInputBufferC() {
        return wbC.getMappedBuffer();
    }

    public int getOffsetY() {
        return 0;
    }

    public int getOffsetCB() {
        return 0;
    }

    public int getOffsetCR() {
        // Cr follows Cb in the chroma buffer, and Cb spans half the block width rounded up: 45x36
        // blocks gives 23*36*64 = 52992.
        int cWidth = (getWidthDCT() +1) / 2;
        return cWidth * getHeightDCT() * 64;
    }

    @Override
    public void release() {
        wbY.release();
        wbC.release();
    }

    @Override
    void map() {
    }

    @Override
    void upload(GLImage img) {
        img.setEvenField(isEvenField());
        ARBBufferObject.glBindBufferARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, wbY.getPBO());
        img.uploadY(getOffsetY());
        ARBBufferObject.glBindBufferARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, wbC.getPBO());
        img.uploadCB(getOffsetCB());
        img.uploadCR(getOffsetCR());
        // Unbinding returns later pixel transfers to client memory instead of the last PBO.
        ARBBufferObject.glBindBufferARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, 0);
    }

    @Override
    boolean isComplete() {
        return wbY.isComplete() && wbC.isComplete();
    }

    @Override
    void waitForMap() {
        // Clear, append up to two events, then flip. If neither buffer added an event, nothing
        // remains and no wait is issued.
        waitBuffer.clear();
        wbY.copyMapEventToBuffer(waitBuffer);
        wbC.copyMapEventToBuffer(waitBuffer);
        waitBuffer.flip();
        if (waitBuffer.hasRemaining())
            CL10.clWaitForEvents(waitBuffer);
    }
}
