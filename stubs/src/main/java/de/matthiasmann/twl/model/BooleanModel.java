/*
 * Stand-in for TWL's BooleanModel (TWL is served by no registry).
 */
package de.matthiasmann.twl.model;

public interface BooleanModel {

    boolean getValue();

    void setValue(boolean value);
}
