/*
 * Stand-in for TWL's AnimationState (TWL is served by no registry): named boolean states of a
 * widget.
 */
package de.matthiasmann.twl.renderer;

import java.util.HashSet;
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
}
