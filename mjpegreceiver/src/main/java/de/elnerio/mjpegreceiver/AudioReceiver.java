package de.elnerio.mjpegreceiver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.lwjgl.openal.AL10;

/**
 * Plays 16-bit stereo 48 kHz packets through one OpenAL source, starting playback once BUFFERS
 * packets are queued.
 */
public class AudioReceiver implements RTPReceiver.Listener {
    private static final int BUFFERS = 20;
    private static final int JITTER = 8;

    private final LinkedBlockingDeque<Integer> newBuffers = new LinkedBlockingDeque<>();
    private final int source = AL10.alGenSources();
    private final Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            audioMainLoop();
        }
    }, "Audio");

    public AudioReceiver() {
        thread.setPriority(Thread.MAX_PRIORITY);
        AL10.alSourcePlay(source);
    }

    public void start() {
    }

    /**
     * Stops playback and deletes the source and its buffers; no packet may arrive after it.
     */
    public void stop() {
        AL10.alSourceStop(source);
        // A stopped source counts every queued buffer as processed.
        int cnt = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
        for (int i = 0; i < cnt; i++) {
            AL10.alDeleteBuffers(AL10.alSourceUnqueueBuffers(source));
        }
        AL10.alDeleteSources(source);
    }

    public void join() throws InterruptedException {
        thread.interrupt();
        thread.join();
    }

    @Override
    public void handlePacket(ByteBuffer data, boolean marker, int payloadType, boolean lost) {
        // Only payload type 96 is treated as audio.
        if (payloadType != 96)
            return;
        // One stereo 16-bit frame is 4 bytes; a packet that is not a whole number of frames is
        // dropped.
        if ((data.remaining() & 3) != 0)
            return;
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            // samples arrive big-endian; swap bytes of each 16-bit sample in place
            int pos = data.position();
            int end = data.limit();
            while (pos < end) {
                byte first = data.get(pos);
                byte second = data.get(pos + 1);
                data.put(pos + 1, first);
                data.put(pos, second);
                pos += 2;
            }
        }
        // Each packet gets its own OpenAL buffer, deleted in handleBuffers once played.
        int buf = AL10.alGenBuffers();
        AL10.alBufferData(buf, AL10.AL_FORMAT_STEREO16, data, 48000);
        AL10.alSourceQueueBuffers(source, buf);
        handleBuffers();
    }

    private void handleBuffers() {
        boolean playing = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
        // Processed buffers must be unqueued before deletion; this keeps the queued count equal to
        // the backlog. A stopped source counts every queued buffer as processed, so buffers are
        // unqueued only while it plays.
        int cnt = playing ? AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED) : 0;
        for (int i = 0; i < cnt; i++) {
            int buf = AL10.alSourceUnqueueBuffers(source);
            AL10.alDeleteBuffers(buf);
        }
        cnt = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);
        if (!playing) {
            // Waits for BUFFERS (20) queued packets before starting, which gives a jitter cushion.
            if (cnt >= BUFFERS) {
                AL10.alSourcef(source, AL10.AL_PITCH, 1.0f);
                AL10.alSourcePlay(source);
                System.out.println("play");
            }
        } else {
            // nudge playback speed to keep the queue near BUFFERS
            if (cnt > (BUFFERS + JITTER)) {
                // A 1% faster or slower pitch drains or refills the queue without an audible jump;
                // the dead band is 12 to 28 buffers.
                AL10.alSourcef(source, AL10.AL_PITCH, 1.01f);
            } else if (cnt < (BUFFERS - JITTER)) {
                AL10.alSourcef(source, AL10.AL_PITCH, 0.99f);
            } else {
                AL10.alSourcef(source, AL10.AL_PITCH, 1.0f);
            }
        }
    }

    void audioMainLoop() {
        try {
            while (!Thread.interrupted()) {
                // The 10 ms timeout keeps handleBuffers running even when nothing new arrives.
                Integer newBuf = newBuffers.poll(10, TimeUnit.MILLISECONDS);
                if (newBuf != null)
                    AL10.alSourceQueueBuffers(source, newBuf);
                handleBuffers();
            }
        } catch (InterruptedException e) {
        }
    }
}
