package de.elnerio.avsbox.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.elnerio.avsbox.Common.TriggerEventObj;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.junit.Test;

public class ObjectsTest {

    /**
     * The six devices are indexed 0 to 5; asking for device 6 returns null instead of throwing.
     */
    @Test
    public void registryHoldsSixDevicesOfObjects() {
        CreatorObj creator = CreatorObj.getInstance();
        creator.initObjects();
        assertTrue(creator.getObject(5, "vOutput", 7) instanceof OutputObj);
        assertTrue(creator.getObject(0, "vInput", 0) instanceof InputObj);
        assertTrue(creator.getObject(3, "sConfig", 0) instanceof ConfigObj);
        assertTrue(creator.getObject(3, "aPeak", 0) instanceof AudioMeter);
        assertNotNull(creator.getObject(5, "vMJPEGGen", 7));
        // Device 0 has no vMJPEGGen at index 3, while device 5 has one at index 7, so the registry
        // is not the same for every device.
        assertNull(creator.getObject(0, "vMJPEGGen", 3));
        assertNull(creator.getObject(6, "vInput", 0));
    }

    /** Values go to the function of the opcode's name; subscribers fire until unsubscribed. */
    @Test
    public void routesStringsIntsAndIntArraysAndDropsUnknownOpcodes() {
        OutputObj out = new OutputObj(0, 1, "vOutput");
        AtomicInteger sources = new AtomicInteger();
        TriggerEventObj onSource = sources::incrementAndGet;
        out.subscribe("inSrc", onSource);
        // This subscriber throws if it ever fires, which shows that handling other opcodes never
        // triggers the readAll subscription.
        out.subscribe("readAll", () -> { throw new AssertionError("readAll has no trigger"); });
        out.handle("inSrc", 3L);
        out.handle("vName", "PGM");
        // vaSrc leaves the source at 3, so an opcode with no function of its name is dropped.
        out.handle("vaSrc", 2L);
        assertEquals(3, out.getSourceVideo());
        assertEquals("PGM", out.getVideoName());
        assertEquals(1, sources.get());
        // A non-numeric value resets the source to 0 and still fires the subscriber, which is why
        // the count reaches 2 before the unsubscribe takes effect.
        out.handle("inSrc", "not a number");
        assertEquals(0, out.getSourceVideo());
        out.unsubscribe("inSrc", onSource);
        out.handle("inSrc", 1L);
        assertEquals(2, sources.get());

        MJPEGGenObj gen = new MJPEGGenObj(0, 4, "vMJPEGGen");
        AtomicInteger dests = new AtomicInteger();
        gen.subscribe("dest", dests::incrementAndGet);
        JSONArray dest = new JSONArray();
        dest.add(239L);
        dest.add(5040L);
        gen.handle("dest", dest);
        // A string sent to an array opcode is ignored and fires nothing, so the count stays at 1.
        gen.handle("dest", "ignored");
        // Writing into the returned array leaves the stored destination unchanged, so
        // getDestination hands out a copy.
        gen.getDestination()[0] = 0;
        assertArrayEquals(new int[]{239, 5040}, gen.getDestination());
        assertEquals(1, dests.get());
        gen.handle("standard", 0x41L);
        gen.handle("quality", "high");
        assertEquals(0x41, gen.getStandard());
        assertEquals("high", gen.getQuality());
    }

    /**
     * A null callback is rejected when it is subscribed, not later when an event fires.
     */
    @Test(expected = NullPointerException.class)
    public void subscribingNullIsRejected() {
        new InputObj(0, 0, "vInput").subscribe("vidName", null);
    }

    @Test
    public void configKeepsTheDeviceName() {
        ConfigObj config = new ConfigObj(0, 0, "sConfig");
        AtomicInteger calls = new AtomicInteger();
        TriggerEventObj cb = calls::incrementAndGet;
        config.subscribe("deviceDesc", cb);
        config.handle("deviceDesc", "Studio A");
        assertEquals("Studio A", config.getDeviceName());
        config.unsubscribe("deviceDesc", cb);
        config.handle("deviceDesc", "Studio B");
        assertEquals(1, calls.get());
    }

    /** Three hex digits a channel: inputs from 0, outputs from 768 and 120 lower. */
    @Test
    public void audioMeterReadsPeaksOfInputsAndOutputs() {
        AudioMeter meter = new AudioMeter(0, 0, "aPeak");
        AtomicInteger calls = new AtomicInteger();
        meter.subscribe("allPeaks", calls::incrementAndGet);
        assertEquals(0, meter.getInputPeakMeter(0, 0));
        // A string too short for all channels leaves every meter at 0 but still fires the
        // subscriber.
        meter.handle("allPeaks", "fff");
        assertEquals(0, meter.getOutputPeakMeter(0, 0));

        // 1536 hex digits are 512 three-digit channels; each device takes 16 channels, or 48
        // digits.
        StringBuilder sb = new StringBuilder("0".repeat(1536));
        sb.replace(48 + 2 * 3, 48 + 3 * 3, "1a2");        // input 1, channel 2
        sb.replace(768 + 48 + 2 * 3, 768 + 3 * 3 + 48, "0ff");  // output 1, channel 2
        meter.handle("allPeaks", sb.toString());
        assertEquals(0x1a2, meter.getInputPeakMeter(1, 2));
        assertEquals(0xff - 120, meter.getOutputPeakMeter(1, 2));
        // Indices past the last device or past channel 15 read as 0.
        assertEquals(0, meter.getOutputPeakMeter(8, 0));
        assertEquals(0, meter.getInputPeakMeter(0, 16));
        assertEquals(2, calls.get());
    }
}
