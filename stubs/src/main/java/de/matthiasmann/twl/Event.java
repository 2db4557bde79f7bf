/*
 * Stand-in for TWL's Event (TWL is served by no registry): one key or mouse event; key codes are
 * LWJGL's Keyboard codes, mouse positions GUI pixels with y downwards.
 */
package de.matthiasmann.twl;

import org.lwjgl.input.Keyboard;

public class Event {

    public enum Type {
        KEY_PRESSED,
        MOUSE_BTNDOWN,
        MOUSE_BTNUP,
        MOUSE_DRAGGED,
        MOUSE_CLICKED
    }

    public static final int KEY_ESCAPE = Keyboard.KEY_ESCAPE;
    public static final int KEY_F1 = Keyboard.KEY_F1;
    public static final int KEY_F2 = Keyboard.KEY_F2;
    public static final int KEY_SPACE = Keyboard.KEY_SPACE;

    private final Type type;
    private final int keyCode;
    private final char keyChar;
    private final int mouseX;
    private final int mouseY;

    Event(Type type, int keyCode, char keyChar, int mouseX, int mouseY) {
        this.type = type;
        this.keyCode = keyCode;
        this.keyChar = keyChar;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public Type getType() {
        return type;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public char getKeyChar() {
        return keyChar;
    }

    public int getMouseX() {
        return mouseX;
    }

    public int getMouseY() {
        return mouseY;
    }
}
