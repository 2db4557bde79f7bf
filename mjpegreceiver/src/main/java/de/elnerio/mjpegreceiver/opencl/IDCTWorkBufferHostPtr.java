/*
 * Input variant whose OpenCL buffer is created over a direct host short buffer that callers fill
 * through getMappedBuffer. Before each run the host data is written into that buffer, which is
 * then bound as kernel argument 0.
 */
package de.elnerio.mjpegreceiver.opencl;

import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLCommandQueue;
import org.lwjgl.opencl.CLContext;
import org.lwjgl.opencl.CLKernel;
import org.lwjgl.opencl.CLMem;

public class IDCTWorkBufferHostPtr extends IDCTWorkBuffer
{
	public static final IDCTWorkBufferFactory FACTORY = new IDCTWorkBufferFactory(){
		@Override
		public boolean needSharedInputMem(){
			return false;
		}

		@Override
		public IDCTWorkBuffer create(String name, CLCommandQueue commandQueue, int size){
			return new IDCTWorkBufferHostPtr(name, commandQueue, size);
		}
	};
	protected final CLMem inputMem;

	public IDCTWorkBufferHostPtr(String name, CLCommandQueue commandQueue, int size)
	{
		super(name, commandQueue, size, NUM_EVENTS);

		// size*8*8 shorts equals size*128 bytes, matching inputSize.
		inputMappedSB = BufferUtils.createShortBuffer(size*8*8);

		// Create the input buffer on top of the host-side short buffer
		CLContext context = commandQueue.getParent();
		// CL_MEM_USE_HOST_PTR lets OpenCL use this memory as the buffer's storage.
		inputMem = CL10.clCreateBuffer(context, CL10.CL_MEM_READ_ONLY | CL10.CL_MEM_USE_HOST_PTR, inputMappedSB, null);
	}

	private void refresh()
	{
		CL10.clEnqueueWriteBuffer(commandQueue, inputMem, 0, 0, inputMappedSB, null, null);
	}

	@Override
	void enqueueKernel(CLKernel kernel, PointerBuffer globalWorkSize, CLMem sharedInputMem)
	{
		refresh();

		acquirePBO();
		// Set on every run since the kernel is shared and no shared input is bound to it.
		kernel.setArg(0, inputMem);
		enqueueKernel(kernel, globalWorkSize);
		releasePBO();
	}

	@Override
	public void release()
	{
		super.release();
		CL10.clReleaseMemObject(inputMem);
	}
}
