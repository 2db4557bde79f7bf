/*
 * Keeps one Proxy per WebSocket path. Each proxy owns at most one WebSocketClient2 to port 80 of
 * the box address plus that path, registered with a shared NetworkThread. addListener creates the
 * proxy on first use and returns it as a Sender, and the proxy forwards every client callback to
 * all of its listeners. connect checks an IPv4 address and restarts every proxy against it, and
 * disconnect drops them all; methods touching proxies or boxIP synchronize on the manager.
 * startThread must run before registered clients get polled.
 */
package de.elnerio.avsbox.network;

import de.matthiasmann.twl.utils.CallbackSupport;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manage WebSocketClients
 *
 */
public class ConnectionManager {

    /**
     * Handle returned by addListener; send and sendPing return false, and getLocalAddress null,
     * while the proxy has no client.
     */
    public interface Sender {

        boolean send(String msg);

        InetAddress getLocalAddress();

        boolean sendPing();
        
    }
    
    private final NetworkThread networkThread;
    private final HashMap<String, Proxy> proxies;
    /**
     * Address every proxy connects to; null until a valid connect and again after disconnect.
     */
    String boxIP;
    String user;
    boolean connectMng;

    public ConnectionManager(String user) {
        networkThread = new NetworkThread();
        proxies = new HashMap<String, Proxy>();
        
        this.user = user;
        connectMng = false;
        
    }

    public String getIpStr ()
    {
        return boxIP;
    }
    
    public void startThread() {
        networkThread.startThread();
    }

    public void stopThread() {
        networkThread.stopThread();
    }

    public static boolean isValidIPAddress(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        // fast fail test
        if (Character.digit(ip.charAt(0), 10) == -1) {
            return false;
        }
        try {
            InetAddress addr = InetAddress.getByName(ip);
            return (addr instanceof Inet4Address);
        } catch (UnknownHostException ex) {
        }
        return false;
    }

    public void connect(String ip) {
        if (!isValidIPAddress(ip)) {
            return;
        }

        // Every proxy is disconnected before boxIP changes and then reconnected to the new
        // address. An invalid ip returns earlier and leaves current connections as they are.
        synchronized (this) {
            for (Proxy proxy : proxies.values()) {
                proxy.disconnect();
            }

            boxIP = ip;

            for (Proxy proxy : proxies.values()) {
                proxy.connect();
            }
        }
    }

    public synchronized void disconnect() {
        for (Proxy proxy : proxies.values()) {
            proxy.disconnect();
        }
        boxIP = null;
        connectMng = false;
    }

    public synchronized Sender addListener(String url, WebSocketClient2.Listener l) {
        Proxy proxy = getProxy(url, true);
        proxy.addListener(l);

        return proxy;
    }
    
    /**
     * Uses create true, so asking about an unknown url creates a proxy and, if an address is
     * known, starts its connection.
     */
    public synchronized boolean isListenerConnected (String url)
    {
        Proxy proxy = getProxy(url, true);
        
        return proxy.isConnected();
    }

    public synchronized void removeListener(String url, WebSocketClient2.Listener l) {
        // Expects a proxy made earlier by addListener; with create false an unknown url gives
        // null.
        Proxy proxy = getProxy(url, false);
        proxy.removeListener(l);
    }

    private Proxy getProxy(String url, boolean create) {
        // The path is appended after port 80 and a slash, so an empty path or one with a leading
        // slash is refused.
        if (url.isEmpty() || url.startsWith("/")) {
            throw new IllegalArgumentException("Invalid WebSocket URL: " + url);
        }

        Proxy proxy = proxies.get(url);
        if (proxy == null && create) {
            proxy = new Proxy(url);
            proxies.put(url, proxy);

            // Without an address the new proxy waits until the next connect call starts it.
            if (boxIP != null) {
                proxy.connect();
            }
        }

        return proxy;
    }

    /**
     * Fans one client's callbacks out to its listeners; connected follows the last connected,
     * error or disconnect event.
     */
    class Proxy implements WebSocketClient2.Listener, Sender {

        final String url;
        WebSocketClient2 wsc;
        /**
         * Managed through CallbackSupport and may be null, so each callback checks it before
         * iterating.
         */
        private WebSocketClient2.Listener[] listener;
        boolean connected;

        Proxy(String url) {
            this.url = url;
            this.connected = false;
        }
        
        boolean isConnected ()
        {  
            return connected;
        }

        void disconnect() {
            if (wsc != null) {
                wsc.setListener(null);
                wsc.close();
                wsc = null;
            }
            
            connected = false;
        }

        void connect() {
            // make sure to end any previous connection
            disconnect();
            try {
                // A malformed URL arrives as IOException and is only logged. wsc stays null after
                // the earlier disconnect, so send and sendPing return false.
                wsc = new WebSocketClient2(new URL("http://" + boxIP + ":80/" + url), user);
                wsc.setListener(this);
                networkThread.add(wsc);
                
            } catch (IOException ex) {
                Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, "Could not create WebSocketClient2", ex);
            }
        }

        void addListener(WebSocketClient2.Listener l) {
            listener = CallbackSupport.addCallbackToList(listener, l, WebSocketClient2.Listener.class);
            
        }

        void removeListener(WebSocketClient2.Listener l) {
            listener = CallbackSupport.removeCallbackFromList(listener, l);
        }

        @Override
        public InetAddress getLocalAddress() {
            if (wsc != null) {
                return wsc.getLocalAddress();
            }
            
            return null;
        }

        @Override
        public boolean send(String msg) {
            if (wsc != null) {
                try {
                    wsc.sendMsg(WebSocketMsg.fromString(msg));
                    return true;
                } catch (IOException ex) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, "Could not send WS message", ex);
                }
            }
            return false;
        }

        @Override
        public boolean sendPing() {
            if (wsc != null) {
                try {
                    wsc.sendPing();
                    return true;
                } catch (IOException ex) {
                    Logger.getLogger(ConnectionManager.class.getName()).log(Level.SEVERE, "Could not send WS message", ex);
                }
            }
            return false;
        }

        @Override
        public void connected(WebSocketClient2 client) {
            if (listener != null) {
                for (WebSocketClient2.Listener l : listener) {
                    l.connected(client);
                }
            }
            
            // Set after the listeners run, so a listener asking isConnected from inside connected
            // still sees false.
            this.connected = true;
        }

        @Override
        public void msgReceived(WebSocketClient2 client, WebSocketMsg msg) {
            if (listener != null) {
                for (WebSocketClient2.Listener l : listener) {
                    l.msgReceived(client, msg);
                }
            }
            // Listeners see the CLOSE frame before the proxy drops its client. The proxy then
            // stays down until ConnectionManager.connect runs again.
            if (msg.getOpcode() == WebSocketMsg.Opcode.CLOSE) {
                disconnect();
            }
        }

        @Override
        public void error(WebSocketClient2 client, IOException ex) {
            if (listener != null) {
                for (WebSocketClient2.Listener l : listener) {
                    l.error(client, ex);
                }
            }
            // Only clears the flag; the client object stays in place.
            this.connected = false;
        }

        @Override
        public void cantSend(WebSocketClient2 client) {
            if (listener != null) {
                for (WebSocketClient2.Listener l : listener) {
                    l.cantSend(client);
                }
            }
        }
    }

}
