/*
 * Subscribes to the box's socket path through ConnectionManager and turns each incoming TEXT frame
 * into a JSON object inside the client callback. The object is passed to the GUI with invokeLater,
 * where handleMsg walks the OBA object or array. For each entry it calls every Listener registered
 * for the matching connection index, OBC and OBI, passing the OPC and PAA values. Outgoing text
 * and pings use the Sender obtained in connect, so sendMsg, sendPing and getLocalAddress give
 * false or null before connect and after disconnect.
 */
package de.elnerio.avsbox.network;

import de.elnerio.avsbox.objects.HashObj;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.utils.CallbackSupport;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Receives status messages
 *
 */


public class ControlReceiver {
    
    public interface Listener {

        void handle(String opc, Object paa);

    }
    
    private static final String WEBSOCKET_URL = "socket";

    private final ConnectionManager connectionManager;
    private final int connectionIdx;
    /**
     * Plain HashMap without locking; handleMsg reads it inside the runnable queued through
     * invokeLater.
     */
    private final HashMap<HashObj, Listener[]> obcMap;
    private SocketListener listener;
    private ConnectionManager.Sender sender;
    /**
     * Static, so the flag turns the reply on or off for every ControlReceiver at once.
     */
    static boolean windowsTCPworkaround = false;

    public ControlReceiver(ConnectionManager connectionManager, int conIdx) {
        this.connectionManager = connectionManager;
        this.connectionIdx = conIdx;
        this.obcMap = new HashMap<HashObj, ControlReceiver.Listener[]>();
    }
    
    /**
     * When set, a short text message is sent back after each received control message.
     * 
     * @param windowsTCPworkaround 
     */
    public static void setWindowsTCPworkaround(boolean windowsTCPworkaround) {
        ControlReceiver.windowsTCPworkaround = windowsTCPworkaround;
    }

    public int getConIdx() {
        return connectionIdx;
    }

    /**
     * Several listeners can share one key; handleOBA looks them up with a HashObj built from
     * connectionIdx, OBC and the OBI as int.
     */
    public void addListener(HashObj obc, Listener listener) {
        Listener[] listeners = obcMap.get(obc);
        listeners = CallbackSupport.addCallbackToList(listeners, listener, Listener.class);
        obcMap.put(obc, listeners);
    }

    public void removeListener(HashObj obc, Listener listener) {
        Listener[] listeners = obcMap.get(obc);
        listeners = CallbackSupport.removeCallbackFromList(listeners, listener);
        // A null result removes the key entirely rather than storing null.
        if (listeners == null) {
            obcMap.remove(obc);
        } else {
            obcMap.put(obc, listeners);
        }
    }

    public void connect(GUI gui) {
        // Does nothing while a listener exists, so a second call keeps the existing sender and
        // ignores the gui passed in.
        if (listener == null) {
            listener = new SocketListener(gui);
            sender = connectionManager.addListener(WEBSOCKET_URL, listener);
        }
    }

    public void disconnect() {
        if (listener != null) {
            connectionManager.removeListener(WEBSOCKET_URL, listener);
            listener = null;
            sender = null;
        }
    }

    class SocketListener implements WebSocketClient2.Listener {
        
        private final GUI gui;
        private final JSONParser parser;
        /**
         * Built once and reused for every reply sent while windowsTCPworkaround is on.
         */
        private final WebSocketMsg keepAliveMsg = new WebSocketMsg(true, WebSocketMsg.Opcode.TEXT, new byte[] { 'M', 'D' });
        
        SocketListener(GUI gui) {
            this.gui = gui;
            this.parser = new JSONParser();
        }

        @Override
        public void connected(WebSocketClient2 client) {
            System.out.println("Connected");
            gui.invokeLater(new Runnable() {

                @Override
                public void run() {
                    connectedDone();
                }
            });
        }

        @Override
        public void msgReceived(WebSocketClient2 client, WebSocketMsg msg) {
            if (msg.getOpcode() == WebSocketMsg.Opcode.TEXT) {
                try {
                    // Top-level arrays or plain values parse without error but are ignored; only
                    // objects are queued.
                    Object obj = parser.parse(msg.getUTF8());
                    if (obj instanceof JSONObject) {
                        // Final so the anonymous Runnable can capture it for the later call on the
                        // GUI.
                        final JSONObject jsonObject = (JSONObject) obj;
                        gui.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                handleMsg(jsonObject);
                            }
                        });

                        // The reply is sent in this callback, independent of when the queued
                        // handleMsg runs.
                        if (windowsTCPworkaround) {
                            try {
                                client.sendMsg(keepAliveMsg);
                            } catch (IOException ex) {
                                Logger.getLogger(ControlReceiver.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                } catch (ParseException ex) {
                    Logger.getLogger(ControlReceiver.class.getName()).log(Level.SEVERE, "Can't parse control message", ex);
                }
            } else if (msg.getOpcode() == WebSocketMsg.Opcode.PONG) {
                System.out.println("PONGGGGGGGGGGGG");
            }
        }

        @Override
        public void error(WebSocketClient2 client, IOException ex) {
            System.err.println("ControlSocket error");
            ex.printStackTrace();
        }

        @Override
        public void cantSend(WebSocketClient2 client) {
        }

    }

    void handleMsg(JSONObject msg) {
        Object obaObj = msg.get("OBA");
        // OBA may be one object or an array of objects; non-object entries and any other type are
        // skipped.
        if (obaObj instanceof JSONArray) {
            JSONArray obaArr = (JSONArray) obaObj;
            for (Object entry : obaArr) {
                if (entry instanceof JSONObject) {
                    handleOBA((JSONObject)entry);
                }
            }
        } else if (obaObj instanceof JSONObject) {
            handleOBA((JSONObject)obaObj);
        }
    }

    private void handleOBA(JSONObject oba) {
        // Expects OBC as a string and OPA as an object; otherwise the cast or the opa lookup
        // throws, and later entries of an OBA array are not handled.
        String obc = (String)oba.get("OBC");
        Object obi = oba.get("OBI");
        JSONObject opa = (JSONObject)oba.get("OPA");
        String opc = (String)opa.get("OPC");
        Object paa = opa.get("PAA");

        // json-simple parses integral JSON numbers as Long, which is narrowed to int here. An OBI
        // of 3 therefore looks up HashObj(connectionIdx, OBC, 3).
        long obiLong = ((Number)obi).longValue();
        int obiInt = (int)obiLong;
        
        HashObj obj = new HashObj(connectionIdx, obc, obiInt);
        Listener[] listeners = obcMap.get(obj);
        if (listeners != null) {
            for (Listener l : listeners) {
                l.handle(opc, paa);
            }
        }
    }

    public boolean sendMsg(String msg) {
        // False before connect, after disconnect, or when the proxy has no client.
        if (sender != null) {
            return sender.send(msg);
        }
        return false;
    }

    public boolean sendPing() {
        if (sender != null) {
            return sender.sendPing();
        }
        return false;
    }

    public void connectedDone() {
        System.out.println("ControlReceiver Connected");
    }
    
    public InetAddress getLocalAddress() {
        if (sender != null) {
            return sender.getLocalAddress();
        }
        
        return null;
    }

}
