/*
 * Runs one selector loop on its own thread. Each pass waits up to a second for ready keys, calls
 * poll on the Pollable attached to each one, then runs every queued command. Other threads pass
 * work in through queueCommand, which wakes the selector, and add uses it so register runs on the
 * loop thread. The loop ends once stop is set, or on an IOException from select; in that case
 * thread stays set, so startThread will not start it again.
 */
package de.elnerio.avsbox.network;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Network Handler Thread
 *
 */
public class NetworkThread {

    public interface Pollable {
        /**
         * Must attach a Pollable to the key it creates, since networkMain casts each attachment to
         * Pollable.
         */
        public void register(Selector selector);
        public void unregister();
        public void poll();
    }

    private final ConcurrentLinkedQueue<Runnable> commands;
    private final Selector selector;
    /**
     * Volatile because stopThread writes it from another thread while the loop reads it each pass.
     */
    private volatile boolean stop;

    private Thread thread;

    public NetworkThread() {
        commands = new ConcurrentLinkedQueue<Runnable>();

        try {
            selector = Selector.open();
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Can't open selector", ex);
            throw new RuntimeException(ex);
        }
    }

    public void startThread() {
        if (thread == null) {
            stop = false;

            thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    networkMain();
                }
            }, "Network Thread");
            thread.start();
        }
    }

    public void stopThread() {
        if (thread != null) {
            stop = true;

            // Waking select lets networkMain see stop and end. The selector stays open, so
            // startThread can run the loop again.
            selector.wakeup();

            try {
                // Waits at most 10 seconds; thread is cleared even if the loop has not finished by
                // then.
                thread.join(10000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                getLogger().log(Level.SEVERE, "Interrupted while joining network thread", ex);
            }
            thread = null;
        }
    }

    public void add(final Pollable pollable) {
        queueCommand(new Runnable() {
            @Override
            public void run() {
                pollable.register(selector);
            }
        });
    }

    public void remove(final Pollable pollable) {
        // Runs on the caller's thread, not through the command queue.
        pollable.unregister();
    }

    public void queueCommand(Runnable cmd) {
        if (cmd != null) {
            commands.add(cmd);
            selector.wakeup();
        }
    }

    void networkMain() {
        try {
            do {
                int cnt = selector.select(1000);
                if (cnt > 0) {
                    Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
                    while (iter.hasNext()) {
                        SelectionKey key = iter.next();
                        Object attachment = key.attachment();
                        ((Pollable)attachment).poll();
                        // The selector never clears its selected-key set itself, so without this
                        // remove the key would be handled again on the next pass.
                        iter.remove();
                    }
                }

                Runnable cmd;
                // Polled until empty, so a command queued by another command runs in the same
                // pass.
                while ((cmd = commands.poll()) != null) {
                    cmd.run();
                }
            } while (!stop);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Network error", ex);
        }
    }

    private static Logger getLogger() {
        return Logger.getLogger(NetworkThread.class.getName());
    }
}
