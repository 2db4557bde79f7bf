/*
 * Input variant that gives callers a mapped view of its own OpenCL buffer: each run unmaps it,
 * runs the kernel with it as argument 0, then enqueues a new non-blocking map. Because that map
 * returns before it is done, callers wait on the map event, exposed by copyMapEventToBuffer,
 * before writing through getMappedBuffer.
 */
package de.elnerio.mjpegreceiver.opencl;

import java.nio.ByteBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CLCommandQueue;
import org.lwjgl.opencl.CLContext;
import org.lwjgl.opencl.CLEvent;
import org.lwjgl.opencl.CLKernel;
import org.lwjgl.opencl.CLMem;

public class IDCTWorkBufferMap extends IDCTWorkBuffer
{
	public static final IDCTWorkBufferFactory FACTORY = new IDCTWorkBufferFactory(){
		@Override
		public boolean needSharedInputMem(){
			return false;
		}

		@Override
		public IDCTWorkBuffer create(String name, CLCommandQueue commandQueue, int size){
			return new IDCTWorkBufferMap(name, commandQueue, size);
		}
	};
	protected final CLMem inputMem;
	protected ByteBuffer inputMappedBB;

	protected CLEvent eventMap;
	/**
	 * Third slot holds the map event beside the base class's two.
	 */
	protected static final int MAP_NUM_EVENTS = 3;
	private static final int EVENT_MAP = 2;

	public IDCTWorkBufferMap(String name, CLCommandQueue commandQueue, int size)
	{
		super(name, commandQueue, size, MAP_NUM_EVENTS);

		CLContext context = commandQueue.getParent();
		inputMem = CL10.clCreateBuffer(context, CL10.CL_MEM_READ_ONLY | CL10.CL_MEM_ALLOC_HOST_PTR, inputSize, null);

		map();
	}

	private void map()
	{
		// CL_FALSE returns at once; the buffer is ready for writing only after eventMap completes.
		ByteBuffer bb = CL10.clEnqueueMapBuffer(commandQueue, inputMem, CL10.CL_FALSE, CL10.CL_MAP_WRITE, 0, inputSize, null, events.position(EVENT_MAP), null);
		eventMap = getEvent(eventMap);
		// Jedesmal ein mapping gibt es ein neues CLEvent, aber inputSB sollte eigentlich immer das gleiche bleiben
		if(inputMappedBB != bb){
			inputMappedBB = bb;
			inputMappedSB = bb.asShortBuffer();
		}
	}

	private void unmap()
	{
		CL10.clEnqueueUnmapMemObject(commandQueue, inputMem, inputMappedBB, null, null);
	}

	@Override
	void enqueueKernel(CLKernel kernel, PointerBuffer globalWorkSize, CLMem sharedInputMem)
	{
		// The kernel may use the buffer only after it is unmapped.
		unmap();

		acquirePBO();
		kernel.setArg(0, inputMem);
		enqueueKernel(kernel, globalWorkSize);
		releasePBO();

		// Create a new mapping
		map();
	}

	@Override
	public void copyMapEventToBuffer(PointerBuffer outEvents)
	{
		// Puts the map event at the caller's buffer position and advances it.
		outEvents.put(events.get(EVENT_MAP));
	}

	@Override
	public void release()
	{
		// Unmapping comes before the buffer is freed.
		unmap();
		releaseEvent(eventMap);
		super.release();
		CL10.clReleaseMemObject(inputMem);
	}
}
