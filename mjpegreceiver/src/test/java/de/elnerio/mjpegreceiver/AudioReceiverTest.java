/*
 * Checks AudioReceiver against OpenAL through the receiver's own source. Payloads of type 96 whose
 * length suits the receiver get their sample bytes swapped in place and are queued, one OpenAL
 * buffer per packet. Other payload types and odd lengths are dropped untouched. Playback starts
 * only once twenty buffers are queued.
 */
package de.elnerio.mjpegreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.lwjgl.openal.AL10;

/** AudioReceiver on OpenAL's null output (ALSOFT_DRIVERS=null in the test run). */
public class AudioReceiverTest {

    /**
     * Reads the private OpenAL source name by reflection; MainTest reuses it to check that a
     * reconnect deletes the old source.
     */
    static int source(AudioReceiver audio) throws Exception {
        Field f = AudioReceiver.class.getDeclaredField("source");
        f.setAccessible(true);
        return f.getInt(audio);
    }

    /**
     * The payload starts at position 12 with the bytes 0, 1, 2, … (wrapping after 255). So a swap
     * of the first pair shows up as 1 at index 12 and 0 at index 13.
     */
    private static ByteBuffer packet(int length) {
        ByteBuffer bb = ByteBuffer.allocateDirect(12 + length);
        for (int i = 0; i < length; i++) {
            bb.put(12 + i, (byte) i);
        }
        bb.position(12);
        return bb;
    }

    @Test
    public void queuesSwappedSamplesAndPlaysFromTwentyPackets() throws Exception {
        TestSupport.ensureDisplayAndAL();
        AudioReceiver audio = new AudioReceiver();
        int source = source(audio);

        ByteBuffer first = packet(768);
        audio.handlePacket(first, false, 96, false);
        // big-endian samples are swapped in place for OpenAL's native order
        assertEquals(1, first.get(12));
        assertEquals(0, first.get(13));
        // other payload types and packets of no whole frames are dropped
        audio.handlePacket(packet(768), false, 26, false);
        ByteBuffer odd = packet(766);
        audio.handlePacket(odd, false, 96, false);
        // Index 12 still holds 0, so the 766-byte packet was not swapped.
        assertEquals(0, odd.get(12));
        // Only the first 768-byte packet has been queued so far.
        assertEquals(1, AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED));

        // Eighteen more packets, for 19 queued buffers: one short of the count that starts
        // playback.
        for (int i = 1; i < 19; i++) {
            audio.handlePacket(packet(768), false, 96, false);
        }
        assertEquals(19, AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED));
        assertNotPlaying(source);
        // The twentieth queued buffer is the one that makes the source play.
        audio.handlePacket(packet(768), false, 96, false);
        assertEquals(AL10.AL_PLAYING, AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE));
    }

    private static void assertNotPlaying(int source) {
        assertNotEquals(AL10.AL_PLAYING, AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE));
    }
}
