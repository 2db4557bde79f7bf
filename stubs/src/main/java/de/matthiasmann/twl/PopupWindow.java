/*
 * Stand-in for TWL's PopupWindow (TWL is served by no registry): opens centred over its owner's
 * GUI and takes the keys first while open. As nothing draws text, it prints one line of what it
 * shows when it opens and after each key it handles.
 */
package de.matthiasmann.twl;

import java.util.ArrayList;

import org.lwjgl.input.Keyboard;

public class PopupWindow extends Widget {

    private final Widget owner;
    private boolean closeOnEscape = true;
    private Widget focus;
    Runnable onReturn;
    Runnable onEscape;

    public PopupWindow(Widget owner) {
        this.owner = owner;
    }

    /**
     * The argument is ignored here, while TWL's PopupWindow closes when a click lands outside it
     * and this is true.
     */
    public void setCloseOnClickedOutside(boolean closeOnClickedOutside) {
    }

    public void setCloseOnEscape(boolean closeOnEscape) {
        this.closeOnEscape = closeOnEscape;
    }

    @Override
    public GUI getGUI() {
        GUI gui = super.getGUI();
        return gui != null ? gui : owner.getGUI();
    }

    public boolean openPopupCentered() {
        GUI gui = owner.getGUI();
        if (gui == null) {
            return false;
        }
        gui.add(this);
        adjustSize();
        setPosition((gui.getWidth() - getWidth()) / 2, (gui.getHeight() - getHeight()) / 2);
        ArrayList<Widget> focusable = new ArrayList<>();
        collectFocusable(focusable);
        focus = focusable.isEmpty() ? null : focusable.get(0);
        // The stub prints to standard output, which TWL's PopupWindow does not do.
        printState();
        return true;
    }

    public void closePopup() {
        if (getParent() != null) {
            getParent().removeChild(this);
        }
    }

    public boolean isOpen() {
        return getParent() != null;
    }

    @Override
    protected void layout() {
        layoutChildrenFullInnerArea();
    }

    /** Keys for the popup: TAB moves the focus, SPACE clicks, typing edits, RETURN and ESCAPE end. */
    boolean handleKey(Event evt) {
        ArrayList<Widget> focusable = new ArrayList<>();
        collectFocusable(focusable);
        switch (evt.getKeyCode()) {
            case Keyboard.KEY_TAB:
                if (focusable.isEmpty()) {
                    return false;
                }
                focus = focusable.get((focusable.indexOf(focus) + 1) % focusable.size());
                return true;
            case Keyboard.KEY_SPACE:
                if (focus instanceof Button) {
                    ((Button) focus).doClick();
                    return true;
                }
                break;
            case Keyboard.KEY_RETURN:
                if (onReturn != null) {
                    closePopup();
                    onReturn.run();
                    return true;
                }
                return false;
            case Keyboard.KEY_ESCAPE:
                if (onEscape != null) {
                    closePopup();
                    onEscape.run();
                    return true;
                }
                if (closeOnEscape) {
                    closePopup();
                    return true;
                }
                return false;
            case Keyboard.KEY_BACK:
                if (focus instanceof EditField) {
                    String text = ((EditField) focus).getText();
                    ((EditField) focus).setText(text.isEmpty() ? text : text.substring(0, text.length() - 1));
                    return true;
                }
                return false;
            default:
        }
        if (focus instanceof EditField && evt.getKeyChar() >= ' ' && evt.getKeyChar() < 127) {
            ((EditField) focus).setText(((EditField) focus).getText() + evt.getKeyChar());
            return true;
        }
        return false;
    }

    void printState() {
        StringBuilder sb = new StringBuilder("popup: ");
        describe(sb, focus);
        System.out.println(sb.toString().trim());
    }
}
