/*
 * Creates work buffers and tells IDCTCommandQueue whether to make shared input memory.
 */
package de.elnerio.mjpegreceiver.opencl;

import org.lwjgl.opencl.CLCommandQueue;

public interface IDCTWorkBufferFactory
{
	public boolean needSharedInputMem();
	public IDCTWorkBuffer create(String name, CLCommandQueue commandQueue, int size);
}
