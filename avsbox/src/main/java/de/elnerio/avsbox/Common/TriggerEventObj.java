/*
 * Single-method callback taking no arguments and returning nothing.
 */
package de.elnerio.avsbox.Common;

public interface TriggerEventObj {

    void trigger ();

}
