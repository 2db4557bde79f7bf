/*
 * Stand-in for TWL's Graph (TWL is served by no registry): draws each line of its model over its
 * area, scaled between the line's minimum and maximum.
 */
package de.matthiasmann.twl;

import de.matthiasmann.twl.model.GraphLineModel;
import de.matthiasmann.twl.model.GraphModel;

import org.lwjgl.opengl.GL11;

/**
 * Lines are drawn here in fixed green at width 2, while TWL's Graph takes its line styles from the
 * theme.
 */
public class Graph extends Widget {

    private final GraphModel model;

    public Graph(GraphModel model) {
        this.model = model;
    }

    public GraphModel getModel() {
        return model;
    }

    @Override
    protected void paintWidget(GUI gui) {
        GL11.glLineWidth(2f);
        GL11.glColor3f(0f, 1f, 0f);
        for (int l = 0; l < model.getNumLines(); l++) {
            GraphLineModel line = model.getLine(l);
            int n = line.getNumPoints();
            float range = line.getMaxValue() - line.getMinValue();
            GL11.glBegin(GL11.GL_LINE_STRIP);
            for (int i = 0; i < n; i++) {
                float x = getInnerX() + i * (getInnerWidth() - 1f) / Math.max(1, n - 1);
                float y = getInnerBottom() - (line.getPoint(i) - line.getMinValue()) * getInnerHeight() / range;
                GL11.glVertex2f(x, y);
            }
            GL11.glEnd();
        }
        GL11.glColor3f(1f, 1f, 1f);
        GL11.glLineWidth(1f);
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
