/*
 * Stand-in for TWL's Color (TWL is served by no registry): an ARGB value.
 */
package de.matthiasmann.twl;

public class Color {

    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public int toARGB() {
        return argb;
    }
}
