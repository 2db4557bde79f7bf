/*
 * Stand-in for TWL's Timer (TWL is served by no registry): fires its callback from GUI.update().
 */
package de.matthiasmann.twl;

public class Timer {

    private final GUI gui;
    private int delay;
    private boolean continuous;
    private Runnable callback;
    private long due;

    public Timer(GUI gui) {
        if (gui == null) {
            throw new NullPointerException("gui");
        }
        this.gui = gui;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public void start() {
        due = System.currentTimeMillis() + delay;
        if (!gui.timers.contains(this)) {
            gui.timers.add(this);
        }
    }

    public void stop() {
        gui.timers.remove(this);
    }

    void tick(long now) {
        if (now < due) {
            return;
        }
        if (continuous) {
            due = now + delay;
        } else {
            stop();
        }
        if (callback != null) {
            callback.run();
        }
    }
}
