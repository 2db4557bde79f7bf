/*
 * Stand-in for TWL's Graph (TWL is served by no registry): keeps its model; draws nothing.
 */
package de.matthiasmann.twl;

import de.matthiasmann.twl.model.GraphModel;

public class Graph extends Widget {

    private final GraphModel model;

    public Graph(GraphModel model) {
        this.model = model;
    }

    public GraphModel getModel() {
        return model;
    }

    @Override
    public int getPreferredWidth() {
        return 100;
    }

    @Override
    public int getPreferredHeight() {
        return 50;
    }
}
