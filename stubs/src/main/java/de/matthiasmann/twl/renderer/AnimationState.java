/*
 * Stand-in for TWL's AnimationState (TWL is served by no registry): named boolean states of a
 * widget, shown as text as nothing draws them.
 */
package de.matthiasmann.twl.renderer;

import java.util.HashSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class AnimationState {

    public static final class StateKey {

        private static final ConcurrentHashMap<String, StateKey> KEYS = new ConcurrentHashMap<>();
        private final String name;

        private StateKey(String name) {
            this.name = name;
        }

        public static StateKey get(String name) {
            return KEYS.computeIfAbsent(name, StateKey::new);
        }

        public String getName() {
            return name;
        }
    }

    private final HashSet<StateKey> active = new HashSet<>();

    public void setAnimationState(StateKey key, boolean on) {
        if (on) {
            active.add(key);
        } else {
            active.remove(key);
        }
    }

    public boolean getAnimationState(StateKey key) {
        return active.contains(key);
    }

    /** The names of the states that are on, as {a,b}; empty when none is. */
    @Override
    public String toString() {
        TreeSet<String> names = new TreeSet<>();
        for (StateKey key : active) {
            names.add(key.getName());
        }
        return names.isEmpty() ? "" : "{" + String.join(",", names) + "}";
    }
}
