/*
 * Stand-in for TWL's GraphModel (TWL is served by no registry).
 */
package de.matthiasmann.twl.model;

public interface GraphModel {

    int getNumLines();

    GraphLineModel getLine(int idx);
}
