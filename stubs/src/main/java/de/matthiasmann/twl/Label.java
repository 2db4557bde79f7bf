/*
 * Stand-in for TWL's Label (TWL is served by no registry): keeps its text; draws none.
 */
package de.matthiasmann.twl;

public class Label extends Widget {

    private String text;
    private Widget labelFor;

    public Label() {
        this("");
    }

    public Label(String text) {
        this.text = text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setLabelFor(Widget labelFor) {
        this.labelFor = labelFor;
    }

    public Widget getLabelFor() {
        return labelFor;
    }

    @Override
    public int getPreferredWidth() {
        // A fixed 8 pixels per character plus 8, where TWL measures the text with the theme font.
        return 8 * text.length() + 8;
    }

    @Override
    public int getPreferredHeight() {
        return 20;
    }

    @Override
    void describe(StringBuilder sb, Widget focus) {
        sb.append(text).append(' ');
    }
}
