/*
 * Stand-in for TWL's PersistentStringModel: a string kept in java.util.prefs (TWL is served by no registry).
 */
package de.matthiasmann.twl.model;

import java.util.prefs.Preferences;

public class PersistentStringModel implements StringModel {

    private final Preferences prefs;
    private final String key;
    private String value;

    public PersistentStringModel(Preferences prefs, String key, String defaultValue) {
        this.prefs = prefs;
        this.key = key;
        this.value = prefs.get(key, defaultValue);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
        prefs.put(key, value);
    }
}
