/*
 * Base for one batch of IDCT work: an OpenGL pixel unpack buffer that the kernel writes into,
 * wrapped as an OpenCL memory object, plus the events of the latest kernel run and GL release.
 * Subclasses own the input side and provide inputMappedSB; their three-argument enqueueKernel
 * calls acquirePBO, the two-argument enqueueKernel and releasePBO in that order. isComplete and
 * getKernelProfile read back the recorded events, and release frees events, the CL wrapper and the
 * GL buffer.
 */
package de.elnerio.mjpegreceiver.opencl;

import java.nio.ShortBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.opencl.CL10;
import org.lwjgl.opencl.CL10GL;
import org.lwjgl.opencl.CLCommandQueue;
import org.lwjgl.opencl.CLContext;
import org.lwjgl.opencl.CLEvent;
import org.lwjgl.opencl.CLKernel;
import org.lwjgl.opencl.CLMem;
import org.lwjgl.opengl.ARBBufferObject;
import org.lwjgl.opengl.ARBPixelBufferObject;
import org.lwjgl.opengl.ARBVertexBufferObject;

public abstract class IDCTWorkBuffer
{
	protected final String name;
	protected final CLCommandQueue commandQueue;
	/**
	 * One pointer slot per event kind; subclasses may ask for more than NUM_EVENTS.
	 */
	protected final PointerBuffer events;
	protected final int inputSize;
	protected final int pbo;
	protected final CLMem outputMem;

	/**
	 * Host view of the input coefficients; set by subclasses, and replaced in IDCTWorkBufferMap
	 * when the mapping moves.
	 */
	protected ShortBuffer inputMappedSB;

	protected CLEvent eventKernel;
	protected CLEvent eventRelease;

	protected static final int NUM_EVENTS = 2;
	private static final int EVENT_KERNEL = 0;
	private static final int EVENT_RELEASE = 1;

	public IDCTWorkBuffer(String name, CLCommandQueue commandQueue, int size, int numEvents)
	{
		super();
		this.name = name;
		this.commandQueue = commandQueue;
		this.events = PointerBuffer.allocateDirect(numEvents);
		// 128 bytes per block: 64 coefficients of 2 bytes each.
		this.inputSize = size*128;

		pbo = ARBBufferObject.glGenBuffersARB();

		ARBBufferObject.glBindBufferARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, pbo);
		// Allocates size*64 bytes with no initial data, one output byte per coefficient.
		ARBBufferObject.glBufferDataARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, size*64, ARBVertexBufferObject.GL_STREAM_DRAW_ARB);
		// Unbinding keeps later pixel uploads from reading from this buffer.
		ARBBufferObject.glBindBufferARB(ARBPixelBufferObject.GL_PIXEL_UNPACK_BUFFER_ARB, 0);

		// Erzeuge den CLMemoryObject für das PixelBufferObject
		CLContext context = commandQueue.getParent();
		outputMem = CL10GL.clCreateFromGLBuffer(context, CL10.CL_MEM_WRITE_ONLY, pbo, null);
	}

	@Override
	public String toString()
	{
		return "IDCTWorkBuffer{" + name + '}';
	}

	public int getPBO()
	{
		return pbo;
	}

	abstract void enqueueKernel(CLKernel kernel, PointerBuffer globalWorkSize, CLMem sharedInputMem);

	public ShortBuffer getMappedBuffer()
	{
		return inputMappedSB;
	}

	public void acquirePBO()
	{
		// Must be enqueued before the kernel so OpenCL may write the GL buffer; no event is kept.
		CL10GL.clEnqueueAcquireGLObjects(commandQueue, outputMem, null, null);
	}

	public void releasePBO()
	{
		// events.position selects the slot the new event is written to, and getEvent reads that
		// same position, so the two calls must stay adjacent.
		CL10GL.clEnqueueReleaseGLObjects(commandQueue, outputMem, null, events.position(EVENT_RELEASE));
		eventRelease = getEvent(eventRelease);
	}

	public void enqueueKernel(CLKernel kernel, PointerBuffer globalWorkSize)
	{
		kernel.setArg(2, outputMem);
		// Two-dimensional range from globalWorkSize; local size is left to the implementation.
		CL10.clEnqueueNDRangeKernel(commandQueue, kernel, 2, null, globalWorkSize, null, null, events.position(EVENT_KERNEL));
		eventKernel = getEvent(eventKernel);
	}

	public CLEvent getEventKernel()
	{
		return eventKernel;
	}

	public CLEvent getEventRelease()
	{
		return eventRelease;
	}

	public boolean isComplete()
	{
		// False until releasePBO has run once; afterwards true once the latest release command has
		// finished.
		return (eventRelease != null) && (eventRelease.getInfoInt(CL10.CL_EVENT_COMMAND_EXECUTION_STATUS) == CL10.CL_COMPLETE);
	}

	/**
	 * Nanoseconds between start and end of the last kernel run; needs the profiling-enabled queue
	 * and a prior enqueueKernel, else eventKernel is null.
	 */
	public long getKernelProfile()
	{
		long start = eventKernel.getProfilingInfoLong(CL10.CL_PROFILING_COMMAND_START);
		long end = eventKernel.getProfilingInfoLong(CL10.CL_PROFILING_COMMAND_END);
		return end-start;
	}

	public void release() {
		releaseEvent(eventKernel);
		releaseEvent(eventRelease);
		CL10.clReleaseMemObject(outputMem);
		ARBBufferObject.glDeleteBuffersARB(pbo);
	}

	protected final void releaseEvent(CLEvent evt) {
		if(evt != null){
			CL10.clReleaseEvent(evt);
		}
	}

	/**
	 * Frees the previous event of the same kind, so each slot keeps only its newest event.
	 */
	protected final CLEvent getEvent(CLEvent old){
		if(old != null){
			CL10.clReleaseEvent(old);
		}
		return commandQueue.getCLEvent(events.get(events.position()));
	}

	/**
	 * No-op here; only IDCTWorkBufferMap has a map event to hand out.
	 */
	public void copyMapEventToBuffer(PointerBuffer outEvents){}
}
