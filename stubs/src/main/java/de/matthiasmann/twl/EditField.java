/*
 * Stand-in for TWL's EditField (TWL is served by no registry): typed keys edit its StringModel.
 */
package de.matthiasmann.twl;

import de.matthiasmann.twl.model.StringModel;

import java.util.List;

public class EditField extends Widget {

    private StringModel model;

    public void setModel(StringModel model) {
        this.model = model;
    }

    public String getText() {
        return model == null ? "" : model.getValue();
    }

    void setText(String text) {
        if (model != null) {
            model.setValue(text);
        }
    }

    @Override
    public int getPreferredWidth() {
        return 8 * Math.max(16, getText().length()) + 8;
    }

    @Override
    public int getPreferredHeight() {
        return 20;
    }

    @Override
    void describe(StringBuilder sb, Widget focus) {
        sb.append('[').append(getText()).append(']').append(focus == this ? "* " : " ");
    }

    @Override
    void collectFocusable(List<Widget> out) {
        out.add(this);
    }
}
