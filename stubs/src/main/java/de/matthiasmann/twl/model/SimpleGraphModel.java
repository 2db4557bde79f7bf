/*
 * Stand-in for TWL's SimpleGraphModel (TWL is served by no registry).
 */
package de.matthiasmann.twl.model;

public class SimpleGraphModel implements GraphModel {

    private final GraphLineModel[] lines;

    public SimpleGraphModel(GraphLineModel... lines) {
        this.lines = lines.clone();
    }

    @Override
    public int getNumLines() {
        return lines.length;
    }

    @Override
    public GraphLineModel getLine(int idx) {
        return lines[idx];
    }
}
