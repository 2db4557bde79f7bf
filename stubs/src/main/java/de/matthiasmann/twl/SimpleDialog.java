/*
 * Stand-in for TWL's SimpleDialog (TWL is served by no registry): a popup around a message
 * widget; RETURN runs the OK callback and ESCAPE the cancel callback, each closing the dialog.
 */
package de.matthiasmann.twl;

public class SimpleDialog {

    private Widget message;
    private Runnable okCallback;
    private Runnable cancelCallback;

    public void setMessage(Widget message) {
        this.message = message;
    }

    public void setOkCallback(Runnable okCallback) {
        this.okCallback = okCallback;
    }

    public void setCancelCallback(Runnable cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    public PopupWindow showDialog(Widget owner) {
        PopupWindow popup = new PopupWindow(owner);
        popup.setTheme("simpledialog");
        popup.add(message);
        popup.onReturn = okCallback;
        popup.onEscape = cancelCallback;
        popup.openPopupCentered();
        return popup;
    }
}
