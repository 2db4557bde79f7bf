/*
 * Stand-in for TWL's Widget (TWL is served by no registry): a plain widget tree with absolute
 * positions, written from how this project calls it. It draws no theme art.
 */
package de.matthiasmann.twl;

import de.matthiasmann.twl.renderer.AnimationState;

import java.util.ArrayList;
import java.util.List;

public class Widget {

    private Widget parent;
    private final ArrayList<Widget> children = new ArrayList<>();
    private final AnimationState animationState = new AnimationState();
    private int x, y, width, height;
    private boolean visible = true;
    private String theme = "";

    public void add(Widget child) {
        // A child that already has a parent is added without any check, while TWL's Widget rejects
        // it with an exception.
        child.parent = this;
        children.add(child);
    }

    public void removeAllChildren() {
        for (Widget c : children) {
            c.parent = null;
        }
        children.clear();
    }

    void removeChild(Widget child) {
        children.remove(child);
        child.parent = null;
    }

    List<Widget> getChildren() {
        return children;
    }

    public int getNumChildren() {
        return children.size();
    }

    public Widget getChild(int idx) {
        return children.get(idx);
    }

    public Widget getParent() {
        return parent;
    }

    public GUI getGUI() {
        Widget w = this;
        while (w.parent != null) {
            w = w.parent;
        }
        return (w instanceof GUI) ? (GUI) w : null;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getTheme() {
        return theme;
    }

    public AnimationState getAnimationState() {
        return animationState;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }

    /**
     * The inner area here equals the outer box because the stub has no border, while TWL's Widget
     * insets it by the theme's border.
     */
    public int getInnerX() {
        return x;
    }

    public int getInnerY() {
        return y;
    }

    public int getInnerWidth() {
        return width;
    }

    public int getInnerHeight() {
        return height;
    }

    public int getInnerRight() {
        return x + width;
    }

    public int getInnerBottom() {
        return y + height;
    }

    public int getPreferredWidth() {
        int w = 0;
        for (Widget c : children) {
            w = Math.max(w, c.getPreferredWidth());
        }
        return w;
    }

    public int getPreferredHeight() {
        int h = 0;
        for (Widget c : children) {
            h = Math.max(h, c.getPreferredHeight());
        }
        return h;
    }

    public void adjustSize() {
        setSize(getPreferredWidth(), getPreferredHeight());
    }

    protected void layout() {
    }

    protected void layoutChildrenFullInnerArea() {
        for (Widget c : children) {
            c.setPosition(getInnerX(), getInnerY());
            c.setSize(getInnerWidth(), getInnerHeight());
        }
    }

    /** Lays out this widget, then its children, which the layout may just have placed. */
    void layoutTree() {
        layout();
        for (Widget c : children) {
            c.layoutTree();
        }
    }

    void paint(GUI gui) {
        if (!visible) {
            return;
        }
        paintBackground(gui);
        paintWidget(gui);
        for (Widget c : children) {
            c.paint(gui);
        }
    }

    protected void paintBackground(GUI gui) {
    }

    protected void paintWidget(GUI gui) {
    }

    protected boolean handleEvent(Event evt) {
        return false;
    }

    /** The deepest visible widget at (mx, my), or null when the point is outside. */
    Widget widgetAt(int mx, int my) {
        if (!visible || mx < x || my < y || mx >= x + width || my >= y + height) {
            return null;
        }
        for (int i = children.size(); i-- > 0;) {
            Widget w = children.get(i).widgetAt(mx, my);
            if (w != null) {
                return w;
            }
        }
        return this;
    }

    /** Appends the text a reader would see of this widget and its children, in order. */
    void describe(StringBuilder sb, Widget focus) {
        for (Widget c : children) {
            c.describe(sb, focus);
        }
    }

    void collectFocusable(List<Widget> out) {
        for (Widget c : children) {
            c.collectFocusable(out);
        }
    }

    public void destroy() {
        for (Widget c : children) {
            c.destroy();
        }
    }
}
