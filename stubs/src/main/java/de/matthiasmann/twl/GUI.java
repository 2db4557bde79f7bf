/*
 * Stand-in for TWL's GUI (TWL is served by no registry): the top widget. update() runs queued
 * work and timers, lays out, turns LWJGL keyboard and mouse input into Events and paints the
 * widget tree, open popups last, in an orthographic pixel projection with y downwards. As nothing
 * draws text, it prints a line of what each visible child of the root shows, as popups do.
 */
package de.matthiasmann.twl;

import de.matthiasmann.twl.renderer.Renderer;
import de.matthiasmann.twl.renderer.lwjgl.LWJGLRenderer;
import de.matthiasmann.twl.theme.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public class GUI extends Widget {

    public interface AsyncCompletionListener<V> {

        void completed(V result);

        void failed(Exception ex);
    }

    /** How far a release may be from its press and still count as a click. */
    private static final int CLICK_SLOP = 4;

    private final Widget root;
    private final Renderer renderer;
    private final ConcurrentLinkedQueue<Runnable> invokeLaterQueue = new ConcurrentLinkedQueue<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "GUI async");
        t.setDaemon(true);
        return t;
    });
    final ArrayList<Timer> timers = new ArrayList<>();
    private final HashMap<Widget, String> shownTexts = new HashMap<>();
    private ThemeManager themeManager;
    private boolean dragging;
    private int pressX, pressY;

    public GUI(Widget root, Renderer renderer) {
        this.root = root;
        this.renderer = renderer;
        add(root);
    }

    public void applyTheme(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }

    public void invokeLater(Runnable r) {
        invokeLaterQueue.add(r);
    }

    public <V> Future<V> invokeAsync(final Callable<V> job, final AsyncCompletionListener<V> listener) {
        return executor.submit(() -> {
            try {
                final V result = job.call();
                invokeLater(() -> listener.completed(result));
                return result;
            } catch (Exception ex) {
                invokeLater(() -> listener.failed(ex));
                throw ex;
            }
        });
    }

    public void update() {
        setSize(renderer.getWidth(), renderer.getHeight());
        Runnable r;
        while ((r = invokeLaterQueue.poll()) != null) {
            r.run();
        }
        long now = System.currentTimeMillis();
        for (Timer t : new ArrayList<>(timers)) {
            t.tick(now);
        }
        layoutTree();
        if (renderer instanceof LWJGLRenderer && Display.isCreated()) {
            pollInput();
            paintGL();
        }
        printShownChildren();
    }

    /** Prints a visible child's text when it is shown and whenever that text changes. */
    private void printShownChildren() {
        for (Widget c : root.getChildren()) {
            if (!c.isVisible()) {
                shownTexts.remove(c);
                continue;
            }
            StringBuilder sb = new StringBuilder();
            c.describe(sb, null);
            String text = sb.toString().trim();
            if (!text.equals(shownTexts.put(c, text))) {
                System.out.println(c.getClass().getSimpleName() + ": " + text);
            }
        }
    }

    @Override
    protected void layout() {
        root.setPosition(getInnerX(), getInnerY());
        root.setSize(getInnerWidth(), getInnerHeight());
    }

    private void pollInput() {
        while (Keyboard.isCreated() && Keyboard.next()) {
            handleKey(Keyboard.getEventKey(), Keyboard.getEventCharacter(), Keyboard.getEventKeyState());
        }
        while (Mouse.isCreated() && Mouse.next()) {
            int button = Mouse.getEventButton();
            handleMouse(Mouse.getEventX(), getHeight() - 1 - Mouse.getEventY(), button,
                    button >= 0 && Mouse.getEventButtonState());
        }
    }

    private void paintGL() {
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glOrtho(0, getWidth(), getHeight(), 0, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        paint(this);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
    }

    private PopupWindow topPopup() {
        List<Widget> children = getChildren();
        for (int i = children.size(); i-- > 0;) {
            if (children.get(i) instanceof PopupWindow) {
                return (PopupWindow) children.get(i);
            }
        }
        return null;
    }

    /**
     * A key press goes to the topmost open popup, else (or when the popup leaves it) to the root
     * widget.
     */
    public boolean handleKey(int keyCode, char keyChar, boolean pressed) {
        if (!pressed) {
            return false;
        }
        Event evt = new Event(Event.Type.KEY_PRESSED, keyCode, keyChar, 0, 0);
        PopupWindow popup = topPopup();
        if (popup != null && popup.handleKey(evt)) {
            if (popup.isOpen()) {
                popup.printState();
            }
            return true;
        }
        return root.handleEvent(evt);
    }

    /**
     * button is -1 for a move. A release near its press is also a click. While a popup is open,
     * only it gets the mouse.
     */
    public boolean handleMouse(int x, int y, int button, boolean pressed) {
        if (button < 0) {
            return dragging && dispatchMouse(Event.Type.MOUSE_DRAGGED, x, y);
        }
        if (pressed) {
            dragging = true;
            pressX = x;
            pressY = y;
            return dispatchMouse(Event.Type.MOUSE_BTNDOWN, x, y);
        }
        boolean handled = dispatchMouse(Event.Type.MOUSE_BTNUP, x, y);
        if (dragging && Math.abs(x - pressX) <= CLICK_SLOP && Math.abs(y - pressY) <= CLICK_SLOP) {
            handled |= dispatchMouse(Event.Type.MOUSE_CLICKED, x, y);
        }
        dragging = false;
        return handled;
    }

    private boolean dispatchMouse(Event.Type type, int x, int y) {
        PopupWindow popup = topPopup();
        Widget target = (popup != null ? popup : root).widgetAt(x, y);
        Event evt = new Event(type, 0, '\0', x, y);
        for (Widget w = target; w != null && w != this; w = w.getParent()) {
            if (w.handleEvent(evt)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
        super.destroy();
        executor.shutdownNow();
    }
}
