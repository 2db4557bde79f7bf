/*
 * Stand-in for TWL's SimpleGraphLineModel: keeps the last N points and their range (TWL is served
 * by no registry).
 */
package de.matthiasmann.twl.model;

import java.util.ArrayDeque;

public class SimpleGraphLineModel implements GraphLineModel {

    private final int size;
    private final float minValue;
    private final float maxValue;
    private final ArrayDeque<Float> points = new ArrayDeque<>();

    /**
     * The name is dropped here, while TWL's model keeps it as the name of the line's style.
     */
    public SimpleGraphLineModel(String name, int size, float minValue, float maxValue) {
        this.size = size;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public synchronized void addPoint(float value) {
        if (points.size() == size) {
            points.removeFirst();
        }
        points.addLast(value);
    }

    @Override
    public synchronized int getNumPoints() {
        return points.size();
    }

    @Override
    public synchronized float getPoint(int idx) {
        return points.toArray(new Float[0])[idx];
    }

    @Override
    public float getMinValue() {
        return minValue;
    }

    @Override
    public float getMaxValue() {
        return maxValue;
    }
}
