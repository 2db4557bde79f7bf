package de.elnerio.mjpegreceiver.opencl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import boxstandin.RtpJpegEncoder;
import de.elnerio.mjpegreceiver.TestSupport;
import de.elnerio.mjpegreceiver.jpeg.DequantTable;
import de.elnerio.mjpegreceiver.jpeg.JPEGDecoder;

import java.awt.Color;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLCommandQueue;
import org.lwjgl.opencl.CLContext;
import org.lwjgl.opencl.CLDevice;
import org.lwjgl.opencl.CLKernel;
import org.lwjgl.opencl.CLMem;
import org.lwjgl.opencl.CLPlatform;
import org.lwjgl.opencl.CLProgram;

/** idct.cl on the machine's OpenCL (pocl; it shares nothing with OpenGL, so the kernel alone). */
public class IDCTKernelTest {

    /**
     * For k from 1 to 7 these equal sqrt(2)·cos(kπ/16) (1.414 × 0.981 ≈ 1.387 for k = 1), and k =
     * 0 is 1. These are the AAN scaled-IDCT factors that table() folds into the dequantisation
     * values.
     */
    private static final float[] AAN = {
        1.0f, 1.387039845f, 1.306562965f, 1.175875602f, 1.0f, 0.785694958f, 0.541196100f, 0.275899379f
    };

    @Test
    public void kernelMatchesTheSoftwareDecoder() throws Exception {
        // w and h count 8x8 blocks, so the picture is 256x128 pixels. With 4:2:2 the chroma width
        // is halved and rounded up, so cw = (32 + 1) / 2 = 16 blocks.
        int w = 32, h = 16, cw = (w + 1) / 2, q = 75;
        // The picture is a whole number of blocks, and scanData keeps only the entropy-coded bytes
        // that RTP/JPEG carries.
        byte[] scan = RtpJpegEncoder.scanData(RtpJpegEncoder.encode422(TestSupport.picture(w * 8, h * 8, Color.MAGENTA), q));
        JPEGDecoder decoder = new JPEGDecoder();
        decoder.setSize(w, h);
        // 64 coefficients per block: 32 × 16 × 64 = 32768 for luma, and twice 16 × 16 × 64 for Cb
        // and Cr.
        ShortBuffer coefY = BufferUtils.createShortBuffer(w * h * 64);
        ShortBuffer coefC = BufferUtils.createShortBuffer(cw * h * 64 * 2);
        // The last argument, cw*h*64, is where the Cr coefficients start in coefC, right after the
        // Cb ones. That layout is what lets the kernel treat coefC as one plane 2*h blocks high.
        decoder.decodeRAW(scan, 0, scan.length, coefY, 0, coefC, 0, cw * h * 64);
        DequantTable dq = new DequantTable(q);
        // planeY is 256 × 128 = 32768 bytes, and planeC is 128 × 128 = 16384 bytes.
        int planeY = w * 8 * h * 8, planeC = cw * 8 * h * 8;
        ByteBuffer yuv = ByteBuffer.allocateDirect(planeY + 2 * planeC);
        // The reference buffer holds Y, then Cb at offset planeY, then Cr at planeY + planeC, with
        // row strides of 256 and 128.
        decoder.decodeYUV(scan, 0, scan.length, dq, yuv, 0, planeY, planeY + planeC, w * 8, cw * 8);

        CL.create();
        List<CLPlatform> platforms = CLPlatform.getPlatforms();
        // A machine with no OpenCL platform fails the test here rather than skipping it.
        assertFalse("no OpenCL platform", platforms == null || platforms.isEmpty());
        CLPlatform platform = platforms.get(0);
        CLDevice device = platform.getDevices(CL10.CL_DEVICE_TYPE_ALL).get(0);
        IntBuffer err = BufferUtils.createIntBuffer(1);
        CLContext ctx = CLContext.create(platform, platform.getDevices(CL10.CL_DEVICE_TYPE_ALL).subList(0, 1), err);
        String source;
        try (InputStream in = IDCTOpenCL.class.getResourceAsStream("idct.cl")) {
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        CLProgram program = CL10.clCreateProgramWithSource(ctx, source, err);
        // These options let the compiler relax IEEE float rules (sign of zero, fused multiply-add,
        // finite-only maths), which is one reason the comparison allows a difference of 1.
        int rc = CL10.clBuildProgram(program, device, "-cl-no-signed-zeros -cl-mad-enable -cl-finite-math-only", null);
        // If the build fails, the build log becomes the assertion message.
        assertEquals(program.getBuildInfoString(device, CL10.CL_PROGRAM_BUILD_LOG), CL10.CL_SUCCESS, rc);
        CLKernel kernel = CL10.clCreateKernel(program, "idct", err);
        CLCommandQueue queue = CL10.clCreateCommandQueue(ctx, device, 0, err);

        ByteBuffer outY = run(ctx, queue, kernel, coefY, table(dq.getDequantYOpenCL()), w, h);
        // Run as a plane cw blocks wide and 2*h high, the Cb blocks fill the upper half and the Cr
        // blocks the lower half, so the output lines up with the Cb and Cr planes stored one after
        // the other in yuv.
        ByteBuffer outC = run(ctx, queue, kernel, coefC, table(dq.getDequantCOpenCL()), cw, 2 * h);
        int maxDiff = 0;
        for (int i = 0; i < planeY; i++) {
            maxDiff = Math.max(maxDiff, Math.abs((outY.get(i) & 0xff) - (yuv.get(i) & 0xff)));
        }
        // Cb plane followed by the Cr plane, as DecodedJPEGOpenCL.getOffsetCR points
        for (int i = 0; i < 2 * planeC; i++) {
            maxDiff = Math.max(maxDiff, Math.abs((outC.get(i) & 0xff) - (yuv.get(planeY + i) & 0xff)));
        }
        // Kernel and software decoder may differ by at most one grey level anywhere in the three
        // planes.
        assertTrue("max difference " + maxDiff, maxDiff <= 1);

        CL10.clReleaseCommandQueue(queue);
        CL10.clReleaseKernel(kernel);
        CL10.clReleaseProgram(program);
        CL10.clReleaseContext(ctx);
    }

    /** As IDCTCommandQueue.initializeDequantTable lays it out: slot col*8+row. */
    private static FloatBuffer table(byte[] dq) {
        // The table is transposed: slot col*8+row takes dq[row*8+col], which is in natural order.
        // For example dq[1] (row 0, column 1) lands in slot 8, scaled by 1.0 × 1.387.
        FloatBuffer fb = BufferUtils.createFloatBuffer(64);
        for (int col = 0; col < 8; ++col) {
            for (int row = 0; row < 8; ++row) {
                fb.put(col * 8 + row, (dq[row * 8 + col] & 0xFF) * AAN[row] * AAN[col]);
            }
        }
        return fb;
    }

    private static ByteBuffer run(CLContext ctx, CLCommandQueue queue, CLKernel kernel, ShortBuffer coef,
            FloatBuffer table, int blocksX, int blocksY) {
        IntBuffer err = BufferUtils.createIntBuffer(1);
        // The coefficients and the table are copied to the device when the buffers are created,
        // and the output holds one byte per pixel, 64 per block.
        CLMem in = CL10.clCreateBuffer(ctx, CL10.CL_MEM_READ_ONLY | CL10.CL_MEM_COPY_HOST_PTR, coef, err);
        CLMem dq = CL10.clCreateBuffer(ctx, CL10.CL_MEM_READ_ONLY | CL10.CL_MEM_COPY_HOST_PTR, table, err);
        CLMem out = CL10.clCreateBuffer(ctx, CL10.CL_MEM_WRITE_ONLY, blocksX * blocksY * 64, err);
        kernel.setArg(0, in);
        kernel.setArg(1, dq);
        kernel.setArg(2, out);
        // One work item per 8x8 block, with blocksX by blocksY items in total. The null local size
        // leaves the work-group size to the implementation.
        PointerBuffer global = PointerBuffer.allocateDirect(2);
        global.put(0, blocksX);
        global.put(1, blocksY);
        CL10.clEnqueueNDRangeKernel(queue, kernel, 2, null, global, null, null, null);
        ByteBuffer result = BufferUtils.createByteBuffer(blocksX * blocksY * 64);
        // CL_TRUE makes the read blocking. The queue was created with no properties and so is in
        // order, which means the kernel has finished when run returns.
        CL10.clEnqueueReadBuffer(queue, out, CL10.CL_TRUE, 0, result, null, null);
        CL10.clReleaseMemObject(in);
        CL10.clReleaseMemObject(dq);
        CL10.clReleaseMemObject(out);
        return result;
    }
}
