/*
 * Stand-in for TWL's DialogLayout (TWL is served by no registry): a sequential group places its
 * parts side by side in equal shares, a parallel group gives each part the full extent; gaps are
 * ignored.
 */
package de.matthiasmann.twl;

import java.util.ArrayList;
import java.util.List;

public class DialogLayout extends Widget {

    public class Group {

        private final boolean sequential;
        private final ArrayList<Object> parts = new ArrayList<>();

        Group(boolean sequential) {
            this.sequential = sequential;
        }

        public Group addWidget(Widget w) {
            if (w.getParent() != DialogLayout.this) {
                DialogLayout.this.add(w);
            }
            parts.add(w);
            return this;
        }

        public Group addWidgets(Widget... widgets) {
            for (Widget w : widgets) {
                addWidget(w);
            }
            return this;
        }

        public Group addGroup(Group g) {
            parts.add(g);
            return this;
        }

        public Group addGroups(Group... groups) {
            for (Group g : groups) {
                addGroup(g);
            }
            return this;
        }

        public Group addGap() {
            return this;
        }

        public Group addGap(int size) {
            return this;
        }

        public Group addGap(String name) {
            return this;
        }

        int preferred(boolean horizontal) {
            int size = 0;
            for (Object p : parts) {
                int s = (p instanceof Group) ? ((Group) p).preferred(horizontal)
                        : horizontal ? ((Widget) p).getPreferredWidth() : ((Widget) p).getPreferredHeight();
                size = sequential ? size + s : Math.max(size, s);
            }
            return size;
        }

        void collectWidgets(List<Widget> out) {
            for (Object p : parts) {
                if (p instanceof Group) {
                    ((Group) p).collectWidgets(out);
                } else if (!out.contains(p)) {
                    out.add((Widget) p);
                }
            }
        }

        void place(int pos, int size, boolean horizontal) {
            int n = parts.size();
            for (int i = 0; i < n; i++) {
                int p = sequential ? pos + i * size / n : pos;
                int s = sequential ? (i + 1) * size / n - i * size / n : size;
                Object part = parts.get(i);
                if (part instanceof Group) {
                    ((Group) part).place(p, s, horizontal);
                } else {
                    Widget w = (Widget) part;
                    if (horizontal) {
                        w.setPosition(p, w.getY());
                        w.setSize(s, w.getHeight());
                    } else {
                        w.setPosition(w.getX(), p);
                        w.setSize(w.getWidth(), s);
                    }
                }
            }
        }
    }

    private Group horizontalGroup;
    private Group verticalGroup;

    public Group createParallelGroup() {
        return new Group(false);
    }

    public Group createParallelGroup(Widget... widgets) {
        return createParallelGroup().addWidgets(widgets);
    }

    public Group createParallelGroup(Group... groups) {
        return createParallelGroup().addGroups(groups);
    }

    public Group createSequentialGroup() {
        return new Group(true);
    }

    public Group createSequentialGroup(Widget... widgets) {
        return createSequentialGroup().addWidgets(widgets);
    }

    public Group createSequentialGroup(Group... groups) {
        return createSequentialGroup().addGroups(groups);
    }

    public void setHorizontalGroup(Group g) {
        horizontalGroup = g;
    }

    public void setVerticalGroup(Group g) {
        verticalGroup = g;
    }

    @Override
    public int getPreferredWidth() {
        return horizontalGroup == null ? 0 : horizontalGroup.preferred(true);
    }

    @Override
    public int getPreferredHeight() {
        return verticalGroup == null ? 0 : verticalGroup.preferred(false);
    }

    /** The widgets top to bottom, as the vertical group orders them. */
    private List<Widget> widgetsInOrder() {
        if (verticalGroup == null) {
            return getChildren();
        }
        List<Widget> out = new ArrayList<>();
        verticalGroup.collectWidgets(out);
        return out;
    }

    @Override
    void describe(StringBuilder sb, Widget focus) {
        for (Widget w : widgetsInOrder()) {
            w.describe(sb, focus);
        }
    }

    @Override
    void collectFocusable(List<Widget> out) {
        for (Widget w : widgetsInOrder()) {
            w.collectFocusable(out);
        }
    }

    @Override
    protected void layout() {
        if (horizontalGroup != null) {
            horizontalGroup.place(getInnerX(), getInnerWidth(), true);
        }
        if (verticalGroup != null) {
            verticalGroup.place(getInnerY(), getInnerHeight(), false);
        }
    }
}
