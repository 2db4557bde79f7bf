/*
 * Stand-in for TWL's ToggleButton (TWL is served by no registry): a click sets its model true
 * and runs its callbacks.
 */
package de.matthiasmann.twl;

import de.matthiasmann.twl.model.BooleanModel;

public class ToggleButton extends Button {

    private BooleanModel model;

    public ToggleButton(BooleanModel model) {
        this.model = model;
    }

    public ToggleButton(String text) {
        super(text);
    }

    public void setModel(BooleanModel model) {
        this.model = model;
    }

    public boolean isActive() {
        return model != null && model.getValue();
    }

    @Override
    void doClick() {
        if (model != null) {
            model.setValue(true);
        }
        super.doClick();
    }

    @Override
    void describe(StringBuilder sb, Widget focus) {
        sb.append(isActive() ? "(" + getText() + ")" : getText()).append(getAnimationState())
                .append(focus == this ? "* " : " ");
    }
}
