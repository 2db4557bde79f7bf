/*
 * Stand-in for TWL's SimpleIntegerModel (TWL is served by no registry).
 */
package de.matthiasmann.twl.model;

public class SimpleIntegerModel implements IntegerModel {

    private final int minValue;
    private final int maxValue;
    private int value;

    public SimpleIntegerModel(int minValue, int maxValue, int value) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        setValue(value);
    }

    @Override
    public int getMinValue() {
        return minValue;
    }

    @Override
    public int getMaxValue() {
        return maxValue;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
    }
}
