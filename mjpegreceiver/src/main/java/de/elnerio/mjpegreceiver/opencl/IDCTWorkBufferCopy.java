/*
 * Input variant that stages coefficients in its own buffer, mapped once and kept mapped, then
 * copies them into the command queue's shared input buffer before each kernel run. Its factory
 * reports needSharedInputMem true, so IDCTCommandQueue creates that shared buffer and binds it as
 * kernel argument 0.
 */
package de.elnerio.mjpegreceiver.opencl;

import java.nio.ByteBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLCommandQueue;
import org.lwjgl.opencl.CLContext;
import org.lwjgl.opencl.CLKernel;
import org.lwjgl.opencl.CLMem;

public class IDCTWorkBufferCopy extends IDCTWorkBuffer
{
	public static final IDCTWorkBufferFactory FACTORY = new IDCTWorkBufferFactory(){
		@Override
		public boolean needSharedInputMem(){
			return true;
		}

		@Override
		public IDCTWorkBuffer create(String name, CLCommandQueue commandQueue, int size){
			return new IDCTWorkBufferCopy(name, commandQueue, size);
		}
	};
	protected final CLMem inputMem;

	protected final ByteBuffer inputMappedBB;

	public IDCTWorkBufferCopy(String name, CLCommandQueue commandQueue, int size)
	{
		super(name, commandQueue, size, NUM_EVENTS);

		CLContext context = commandQueue.getParent();
		inputMem = CL10.clCreateBuffer(context, CL10.CL_MEM_READ_ONLY | CL10.CL_MEM_ALLOC_HOST_PTR, inputSize, null);
		// Blocking map made once; the mapping stays open until release.
		inputMappedBB = CL10.clEnqueueMapBuffer(commandQueue, inputMem, CL10.CL_TRUE, CL10.CL_MAP_WRITE, 0, inputSize, null, null, null);
		inputMappedSB = inputMappedBB.asShortBuffer();
	}

	@Override
	void enqueueKernel(CLKernel kernel, PointerBuffer globalWorkSize, CLMem sharedInputMem)
	{
		// The copy goes to sharedInputMem, not this object's inputMem, and is queued before the
		// kernel on the same queue.
		CL10.clEnqueueWriteBuffer(commandQueue, sharedInputMem, 0, 0, inputMappedSB, null, null);

		acquirePBO();
		enqueueKernel(kernel, globalWorkSize);
		releasePBO();
	}

	@Override
	public void release()
	{
		super.release();

		// The mapping is undone before the buffer it belongs to is freed.
		CL10.clEnqueueUnmapMemObject(commandQueue, inputMem, inputMappedBB, null, null);
		CL10.clReleaseMemObject(inputMem);
	}
}
