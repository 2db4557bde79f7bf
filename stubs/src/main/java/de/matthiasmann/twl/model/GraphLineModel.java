/*
 * Stand-in for TWL's GraphLineModel (TWL is served by no registry).
 */
package de.matthiasmann.twl.model;

public interface GraphLineModel {

    int getNumPoints();

    float getPoint(int idx);

    float getMinValue();

    float getMaxValue();
}
