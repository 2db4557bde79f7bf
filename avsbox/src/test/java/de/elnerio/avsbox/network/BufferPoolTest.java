package de.elnerio.avsbox.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class BufferPoolTest {

    /** Empties the shared pool, which holds 16 buffers at most. */
    @Before
    public void drain() {
        takeAll();
    }

    private static List<ByteBuffer> takeAll() {
        List<ByteBuffer> all = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            all.add(BufferPool.getByteBuffer(1));
        }
        return all;
    }

    @Test
    public void reusesAReleasedBufferLargeEnoughAndRoundsUpTo4096() {
        ByteBuffer bb = BufferPool.getByteBuffer(5000);
        assertEquals(8192, bb.capacity());
        BufferPool.releaseByteBuffer(bb);
        assertNotSame(bb, BufferPool.getByteBuffer(9000));
        assertSame(bb, BufferPool.getByteBuffer(6000));
    }

    @Test
    public void aFullPoolKeepsTheLargerBuffers() {
        List<ByteBuffer> small = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            small.add(ByteBuffer.allocateDirect(4096));
            BufferPool.releaseByteBuffer(small.get(i));
        }
        ByteBuffer big = ByteBuffer.allocateDirect(8192);
        BufferPool.releaseByteBuffer(big);
        ByteBuffer dropped = ByteBuffer.allocateDirect(4096);
        BufferPool.releaseByteBuffer(dropped);
        List<ByteBuffer> pooled = takeAll();
        assertEquals(true, pooled.stream().anyMatch(b -> b == big));
        assertEquals(false, pooled.stream().anyMatch(b -> b == dropped));
    }
}
