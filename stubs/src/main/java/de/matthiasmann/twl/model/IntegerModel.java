/*
 * Stand-in for TWL's IntegerModel (TWL is served by no registry).
 */
package de.matthiasmann.twl.model;

public interface IntegerModel {

    int getMinValue();

    int getMaxValue();

    int getValue();

    void setValue(int value);
}
