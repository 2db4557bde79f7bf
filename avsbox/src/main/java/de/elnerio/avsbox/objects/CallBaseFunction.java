/*
 * Implemented by function values that parse the incoming payload for one opcode.
 */
package de.elnerio.avsbox.objects;

public interface CallBaseFunction {
    public void parsePaa(Object paa);
}
