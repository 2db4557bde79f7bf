/*
 * A toggle button that can paint a thumbnail image under its text. setJpg stores the image
 * together with an index that subclasses also set and read. paintBackground draws the image, and
 * paintTextAt shifts the label down while an image is set, so text and thumbnail do not overlap.
 */
package de.elnerio.mjpegreceiver.twlExtend;

import de.elnerio.avsbox.Common.TriggerEventObj;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.ToggleButton;
import de.matthiasmann.twl.model.BooleanModel;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.renderer.Image;

public class ToggleImageButton extends ToggleButton implements TriggerEventObj {

    private Image buttonJpg;
    protected int index;

    public ToggleImageButton(BooleanModel model) {
        super(model);
    }

    public void setJpg(Image background, int idx) {
        buttonJpg = background;
        index = idx;
    }

    @Override
    public void trigger() {

    }

    public void updateView() {

    }

    @Override
    protected void paintBackground(GUI gui) {
        if (buttonJpg != null) {
            int x = getInnerX();
            int y = getInnerY();
            // The image is placed at a fixed offset of 14,24 from the inner origin and scaled to
            // 118x66, whatever the button's size.
            buttonJpg.draw(getAnimationState(), x + 14, y + 24, 118, 66);
        }
        // The image is drawn first, so the theme's own background is painted over it.
        super.paintBackground(gui);
    }

    @Override
    protected void paintTextAt(AnimationState animState, int x, int y) {
        int offset = 0;

        if (buttonJpg != null) {
            offset = 10; // move the text down when a thumbnail is shown
        } 
        super.paintTextAt(animState, x, (y + offset));
    }

}
