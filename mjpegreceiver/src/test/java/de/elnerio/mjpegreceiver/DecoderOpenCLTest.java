/*
 * Runs DecoderOpenCL.decompress with no OpenCL objects. A DecodedJPEGOpenCL subclass returns plain
 * ShortBuffers as its input buffers, and their coefficients must equal JPEGDecoder.decodeRAW's
 * output for the same scan. The width of 5 blocks is odd, so each chroma plane is (5+1)/2 = 3
 * blocks wide. With Cb and Cr in one buffer, Cr then starts at 3*2*64 = 384.
 */
package de.elnerio.mjpegreceiver;

import static org.junit.Assert.assertEquals;

import boxstandin.RtpJpegEncoder;
import de.elnerio.mjpegreceiver.jpeg.JPEGDecoder;
import de.elnerio.mjpegreceiver.opencl.IDCTWorkBuffer;
import de.elnerio.mjpegreceiver.opencl.IDCTWorkBufferFactory;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opencl.CLCommandQueue;

/** DecoderOpenCL's CPU half, with plain buffers in place of the OpenCL work buffers. */
public class DecoderOpenCLTest {

    @Test
    public void anOddWidthInBlocksKeepsBothChromaPlanes() throws Exception {
        int w = 5, h = 2, cw = (w + 1) / 2;
        byte[] scan = RtpJpegEncoder.scanData(RtpJpegEncoder.encode422(TestSupport.picture(w * 8, h * 8, Color.CYAN), 80));
        // ShortBuffer.equals compares only the remaining elements from position to limit, so the
        // counts remaining in both buffers must match as well as their values.
        ShortBuffer y = BufferUtils.createShortBuffer(w * h * 64 * 2);
        ShortBuffer c = BufferUtils.createShortBuffer(w * h * 64 * 2);
        // The factory asks for no shared input memory and creates no work buffers, so no OpenCL
        // context or queue is touched.
        IDCTWorkBufferFactory none = new IDCTWorkBufferFactory() {
            @Override
            public boolean needSharedInputMem() {
                return false;
            }

            @Override
            public IDCTWorkBuffer create(String name, CLCommandQueue commandQueue, int size) {
                return null;
            }
        };
        // The null constructor arguments are enough here because only the two input-buffer getters
        // are used by this path.
        DecodedJPEGOpenCL img = new DecodedJPEGOpenCL(null, null, none, "0", null, 0) {
            @Override
            ShortBuffer getInputBufferY() {
                return y;
            }

            @Override
            ShortBuffer getInputBufferC() {
                return c;
            }
        };
        img.setSizeDCT(w, h);
        MJPEGReceiver.FrameBuffer in = new MJPEGReceiver.FrameBuffer(scan.length);
        in.put(ByteBuffer.wrap(scan));
        in.widthDCT = w;
        in.heightDCT = h;
        new DecoderOpenCL(null, null, null, null).decompress(in, img);

        JPEGDecoder decoder = new JPEGDecoder();
        decoder.setSize(w, h);
        ShortBuffer expectedY = BufferUtils.createShortBuffer(w * h * 64);
        ShortBuffer expectedC = BufferUtils.createShortBuffer(cw * h * 64 * 2);
        // decodeRAW leaves positions unchanged, so both expected buffers are compared from index
        // 0.
        decoder.decodeRAW(scan, 0, scan.length, expectedY, 0, expectedC, 0, cw * h * 64);
        assertEquals(expectedY, y);
        assertEquals(expectedC, c);
    }
}
