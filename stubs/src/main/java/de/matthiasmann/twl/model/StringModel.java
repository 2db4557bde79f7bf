/*
 * Stand-in for TWL's StringModel (TWL is served by no registry).
 */
package de.matthiasmann.twl.model;

public interface StringModel {

    String getValue();

    void setValue(String value);
}
