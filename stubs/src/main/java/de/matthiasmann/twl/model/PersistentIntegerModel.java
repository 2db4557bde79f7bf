/*
 * Stand-in for TWL's PersistentIntegerModel: an integer kept in java.util.prefs (TWL is served by no registry).
 */
package de.matthiasmann.twl.model;

import java.util.prefs.Preferences;

public class PersistentIntegerModel extends SimpleIntegerModel {

    private final Preferences prefs;
    private final String key;

    public PersistentIntegerModel(Preferences prefs, String key, int minValue, int maxValue, int defaultValue) {
        super(minValue, maxValue, prefs.getInt(key, defaultValue));
        this.prefs = prefs;
        this.key = key;
    }

    @Override
    public void setValue(int value) {
        super.setValue(value);
        if (prefs != null) {
            prefs.putInt(key, getValue());
        }
    }
}
