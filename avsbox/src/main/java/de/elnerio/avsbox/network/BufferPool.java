/*
 * Keeps up to 16 released direct ByteBuffers behind soft references, so the garbage collector may
 * still reclaim them. One lock guards the shared list, and buffers are handed back out for reuse.
 */
package de.elnerio.avsbox.network;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BufferPool {

    private static final int MAX_BUFFERS = 16;

    private static final ArrayList<SoftReference<ByteBuffer>> availableBuffers = new ArrayList<SoftReference<ByteBuffer>>();
    private static final Object lock = new Object();

    private BufferPool() {
    }

    public static ByteBuffer getByteBuffer(int size) {
        synchronized (lock) {
            // Scans from the end, dropping cleared references on the way. It returns the first
            // buffer with enough capacity, which may be larger than size and keeps whatever
            // position and limit it had when released.
            for (int i = availableBuffers.size() ; i-- > 0 ;) {
                SoftReference<ByteBuffer> ref = availableBuffers.get(i);
                ByteBuffer buffer = ref.get();
                if (buffer == null) {
                    availableBuffers.remove(i);
                    continue;
                }

                if (buffer.capacity() >= size) {
                    availableBuffers.remove(i);
                    return buffer;
                }
            }
        }

        // For example, a request of 5000 allocates 8192, while 4096 stays 4096.
        final int ALIGN = 4096;

        // round the size up to a multiple of ALIGN
        return ByteBuffer.allocateDirect((size + ALIGN - 1) & ~(ALIGN-1));
    }

    public static void releaseByteBuffer(ByteBuffer bb) {
        synchronized (lock) {
            // When the pool is full, bb takes the slot of a cleared reference if there is one, and
            // otherwise the slot of the smallest buffer smaller than bb. If no buffer is smaller,
            // bb is dropped, so a 4096 buffer released into a pool of 8192 buffers is discarded.
            if (availableBuffers.size() >= MAX_BUFFERS) {
                int smallestIdx = -1;
                int smallestSize = bb.capacity();

                for (int i = availableBuffers.size() ; i-- > 0 ;) {
                    SoftReference<ByteBuffer> ref = availableBuffers.get(i);
                    ByteBuffer buffer = ref.get();
                    if (buffer == null) {
                        smallestIdx = i;
                        break;
                    }

                    if (buffer.capacity() < smallestSize) {
                        smallestIdx = i;
                        smallestSize = buffer.capacity();
                    }
                }

                if (smallestIdx >= 0) {
                    availableBuffers.set(smallestIdx, new SoftReference<ByteBuffer>(bb));
                }

            } else {
                availableBuffers.add(new SoftReference<ByteBuffer>(bb));
            }
        }
    }
}
