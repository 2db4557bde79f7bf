package de.elnerio.mjpegreceiver;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Frame reassembly rules; the decoder threads are not started, so frames stay queued. */
public class MJPEGReceiverTest {

    private MJPEGReceiver rx;
    private List<ByteBuffer> frame;

    @Before
    public void setUp() throws Exception {
        TestSupport.ensureDisplayAndAL();
        rx = new MJPEGReceiver(DecoderSW.FACTORY);
        // A frame of 3000 zero bytes at Q 50, 4 by 2 blocks.
        frame = TestSupport.packets(new byte[3000], 50, 4, 2, 1000);
        // reception starts at the first marker
        TestSupport.feed(rx, frame);
    }

    @Test
    public void countsAPartialImageOncePerFrame() {
        for (int i = 0; i < frame.size(); i++) {
            // Packets after the first are flagged through the last argument. The count still rises
            // only once for the whole frame.
            rx.handlePacket(frame.get(i).duplicate(), i == frame.size() - 1, 26, i > 0);
        }
        assertEquals(1, rx.getPartialImages());
        assertEquals(0, rx.getImagesLost());
    }

    @Test
    public void dropsAFrameWithAGapAndCountsLostImagesWhenNoBufferIsFree() {
        List<ByteBuffer> gap = new ArrayList<>(frame);
        // Removing the second packet leaves a gap in the sequence, so the frame is dropped and
        // counted as partial.
        gap.remove(1);
        TestSupport.feed(rx, gap);
        assertEquals(1, rx.getPartialImages());
        // 20 frame buffers: the first is being filled, so 19 frames fit; the dropped frame took none
        for (int i = 0; i < 19; i++) {
            TestSupport.feed(rx, frame);
        }
        assertEquals(0, rx.getImagesLost());
        // The twentieth frame finds no free buffer and is counted as lost.
        TestSupport.feed(rx, frame);
        assertEquals(1, rx.getImagesLost());
    }
}
