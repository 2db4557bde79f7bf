/*
 * Stand-in for TWL's OptionBooleanModel: true while its IntegerModel holds its option (TWL is served by no registry).
 */
package de.matthiasmann.twl.model;

public class OptionBooleanModel implements BooleanModel {

    private final IntegerModel optionState;
    private final int optionCode;

    public OptionBooleanModel(IntegerModel optionState, int optionCode) {
        this.optionState = optionState;
        this.optionCode = optionCode;
    }

    @Override
    public boolean getValue() {
        return optionState.getValue() == optionCode;
    }

    /** Set true, it selects its option; set false, it leaves the selection as it is. */
    @Override
    public void setValue(boolean value) {
        if (value) {
            optionState.setValue(optionCode);
        }
    }
}
