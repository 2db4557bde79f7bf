/*
 * Locates theme.xml next to this class via class-relative resource lookup.
 */
package de.elnerio.mjpegreceiver.theme;

import java.net.URL;

public class ThemeResourceAnchor {
    public static URL getThemeURL() {
        return ThemeResourceAnchor.class.getResource("theme.xml");
    }
}
