package de.elnerio.mjpegreceiver.jpeg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** RFC 2435 Appendix A: the Annex K tables scaled by 5000/Q below 50, 200-2Q above, within 1..255. */
public class DequantTableTest {

    @Test
    public void lowQScalesUpAndLimitsTo255() {
        // Q 10 gives the scale 5000/10 = 500.
        DequantTable dq = new DequantTable(10);
        byte[] y = dq.getDequantYOpenCL();
        byte[] c = dq.getDequantCOpenCL();
        assertEquals(80, y[0] & 0xff);          // (16*500+50)/100
        assertEquals(55, y[1] & 0xff);          // 11, row 0 column 1
        assertEquals(60, y[8] & 0xff);          // 12, row 1 column 0: natural order
        assertEquals(255, y[63] & 0xff);        // 99*5 is limited
        assertEquals(85, c[0] & 0xff);          // 17
        assertEquals(255, c[63] & 0xff);
    }

    @Test
    public void highQScalesDownAndLimitsTo1() {
        // Q 90 gives the scale 200 - 2*90 = 20.
        DequantTable dq = new DequantTable(90);
        assertEquals(3, dq.getDequantYOpenCL()[0] & 0xff);   // (16*20+50)/100
        assertEquals(20, dq.getDequantCOpenCL()[63] & 0xff); // (99*20+50)/100
        // Q 99 gives the scale 2.
        assertEquals(1, new DequantTable(99).getDequantYOpenCL()[2] & 0xff);  // (10*2+50)/100 is 0
    }
}
