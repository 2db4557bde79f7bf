/*
 * Holds one websocket frame's FIN flag, opcode and payload bytes, with lookup of opcodes by their
 * wire number.
 */
package de.elnerio.avsbox.network;

import java.io.UnsupportedEncodingException;

public class WebSocketMsg {

    public static enum Opcode {

        CONTINUATION(0),
        TEXT(1),
        BINARY(2),
        CLOSE(8),
        PING(9),
        PONG(10);
        final int value;

        private Opcode(int value) {
            this.value = value;
            // Each constant records itself in OPCODE_MAP at its wire number, so get can map a
            // 4-bit opcode back to its constant.
            OPCODE_MAP[value] = this;
        }

        /**
         * Valid for 0 to 15; numbers with no constant, such as 3, give null.
         */
        static Opcode get(int code) {
            return OPCODE_MAP[code];
        }
    }
    private final boolean finalPart;
    private final Opcode opcode;
    private final byte[] data;
    static final Opcode[] OPCODE_MAP = new Opcode[16];

    public WebSocketMsg(boolean finalPart, Opcode opcode, byte[] data) {
        this.finalPart = finalPart;
        this.opcode = opcode;
        this.data = data;
    }

    /**
     * Encodes the string as ASCII into one final TEXT frame.
     */
    public static WebSocketMsg fromString(String str) {
        try {
            return new WebSocketMsg(true, Opcode.TEXT, str.getBytes("ASCII"));
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean isFinalPart() {
        return finalPart;
    }

    public Opcode getOpcode() {
        return opcode;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return data.length;
    }

    /**
     * Decodes the payload as UTF-8; an empty string comes back only when that charset is
     * unavailable.
     */
    public String getUTF8() {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }
}
