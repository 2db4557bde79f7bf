package de.elnerio.avsbox.network;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records what a WebSocket listener is told, in order: "connected", messages, errors. */
final class Recorder implements WebSocketClient2.Listener {

    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Override
    public void connected(WebSocketClient2 client) {
        events.add("connected");
    }

    @Override
    public void msgReceived(WebSocketClient2 client, WebSocketMsg msg) {
        events.add(msg);
    }

    @Override
    public void error(WebSocketClient2 client, IOException ex) {
        events.add(ex);
    }

    @Override
    public void cantSend(WebSocketClient2 client) {
    }

    Object next() throws InterruptedException {
        Object e = events.poll(5, TimeUnit.SECONDS);
        if (e == null) {
            throw new AssertionError("nothing recorded");
        }
        return e;
    }

    boolean nothingMore() throws InterruptedException {
        return events.poll(200, TimeUnit.MILLISECONDS) == null;
    }
}
