/*
 * Stand-in for TWL's Button (TWL is served by no registry): a click runs its callbacks.
 */
package de.matthiasmann.twl;

import de.matthiasmann.twl.renderer.AnimationState;

import java.util.ArrayList;
import java.util.List;

public class Button extends Widget {

    private final ArrayList<Runnable> callbacks = new ArrayList<>();
    private String text = "";

    public Button() {
    }

    public Button(String text) {
        this.text = text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void addCallback(Runnable cb) {
        callbacks.add(cb);
    }

    /** Acts as a click on the button does. */
    void doClick() {
        for (Runnable cb : new ArrayList<>(callbacks)) {
            cb.run();
        }
    }

    @Override
    protected boolean handleEvent(Event evt) {
        if (evt.getType() == Event.Type.MOUSE_CLICKED) {
            doClick();
            return true;
        }
        return false;
    }

    @Override
    protected void paintWidget(GUI gui) {
        paintTextAt(getAnimationState(), getInnerX(), getInnerY());
    }

    /** The stand-in draws no text. */
    protected void paintTextAt(AnimationState animState, int x, int y) {
    }

    @Override
    public int getPreferredWidth() {
        return 8 * text.length() + 24;
    }

    @Override
    public int getPreferredHeight() {
        return 24;
    }

    @Override
    void describe(StringBuilder sb, Widget focus) {
        sb.append('<').append(text).append('>').append(getAnimationState()).append(focus == this ? "* " : " ");
    }

    @Override
    void collectFocusable(List<Widget> out) {
        out.add(this);
    }
}
