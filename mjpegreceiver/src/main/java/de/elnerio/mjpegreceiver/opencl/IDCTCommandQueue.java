/*
 * Owns one OpenCL command queue plus one instance of the "idct" kernel, a 64-float dequantization
 * table and, when the factory asks for it, a shared input buffer. The constructor binds kernel
 * argument 1 to the table and argument 0 to the shared input if present; work buffers set the rest
 * when queueKernel hands them the kernel. initializeDequantTable must run before the kernel reads
 * the table, and dequantQ lets callers skip re-uploading the same q.
 */
package de.elnerio.mjpegreceiver.opencl;

import java.nio.ByteBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLCommandQueue;
import org.lwjgl.opencl.CLContext;
import org.lwjgl.opencl.CLKernel;
import org.lwjgl.opencl.CLMem;

public class IDCTCommandQueue
{
	/**
	 * Per-index factors; entry [row] times entry [col] scales the dequant value at that position.
	 */
	private static final float aanscalefactor[] = {
		1.0f,		1.387039845f,	1.306562965f,	1.175875602f,	1.0f,		0.785694958f,	0.541196100f,	0.275899379f
	};
	private final CLCommandQueue commandQueue;
	private final CLKernel kernel;
	private final PointerBuffer globalWorkSize;
	private final CLMem inputMem;
	private final CLMem dequantMem;
	/** q of the table in dequantMem; -1 until the first upload. */
	private int dequantQ = -1;

	public IDCTCommandQueue(IDCTWorkBufferFactory factory, IDCTOpenCL openCL, int maxSize)
	{
		// Profiling is enabled so IDCTWorkBuffer.getKernelProfile can read start and end times
		// from kernel events.
		this.commandQueue = CL10.clCreateCommandQueue(openCL.getContext(), openCL.getDevice(), CL10.CL_QUEUE_PROFILING_ENABLE, null);
		kernel = CL10.clCreateKernel(openCL.getProgram(), "idct", null);
		// 64 floats of 4 bytes: one scaled factor per coefficient of an 8x8 block.
		dequantMem = CL10.clCreateBuffer(commandQueue.getParent(), CL10.CL_MEM_READ_ONLY | CL10.CL_MEM_ALLOC_HOST_PTR, 64*4, null);


		globalWorkSize = PointerBuffer.allocateDirect(2);

		if(factory.needSharedInputMem()){
			// maxSize*128 bytes matches IDCTWorkBuffer's inputSize, 64 two-byte coefficients per
			// block.
			inputMem = CL10.clCreateBuffer(openCL.getContext(), CL10.CL_MEM_READ_ONLY, maxSize*128, null);
			kernel.setArg(0, inputMem);
		}else{
			inputMem = null;
		}
		kernel.setArg(1, dequantMem);

	}

	public CLCommandQueue getCommandQueue()
	{
		return commandQueue;
	}

	public int getDequantQ()
	{
		return dequantQ;
	}

	public void initializeDequantTable(int q, byte[] dq)
	{
		dequantQ = q;
		// Blocking map, so bb is writable as soon as this returns.
		ByteBuffer bb = CL10.clEnqueueMapBuffer(commandQueue, dequantMem, CL10.CL_TRUE, CL10.CL_MAP_WRITE, 0, 64*4, null, null, null);
		int i=0;
		// Column loop outside and row inside, so slot i = col*8+row gets dq[row*8+col] and the
		// table is stored transposed; e.g. i=1 (col 0, row 1) holds dq[8]*factor[1]*factor[0].
		for(int col=0; col<8; ++col)
		for(int row=0; row<8; ++row){
			// Masking reads the byte as 0..255 instead of a signed value.
			int dqVal = dq[row*8+col]&0xFF;
			bb.putFloat(i*4, dqVal * aanscalefactor[row]*aanscalefactor[col]);
			++i;
		}
		CL10.clEnqueueUnmapMemObject(commandQueue, dequantMem, bb, null, null);
	}

	public void queueKernel(IDCTWorkBuffer wb, int width, int height){
		globalWorkSize.put(0, width);
		globalWorkSize.put(1, height);
		// inputMem is null unless the factory needed shared input; the work buffer decides what
		// arguments 0 and 2 get.
		wb.enqueueKernel(kernel, globalWorkSize, inputMem);
		CL10.clFlush(commandQueue);
	}

	public void release()
	{
		CL10.clFinish(commandQueue); // Makes sure the PBO has been released

		if(inputMem != null){
			CL10.clReleaseMemObject(inputMem);
		}
		CL10.clReleaseMemObject(dequantMem);
		CL10.clReleaseKernel(kernel);
		CL10.clReleaseCommandQueue(commandQueue);
	}
}
