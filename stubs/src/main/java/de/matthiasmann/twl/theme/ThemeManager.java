/*
 * Stand-in for TWL's ThemeManager (TWL is served by no registry): reads and parses the theme
 * XML, failing on a missing or malformed file, and keeps the names of its themes.
 */
package de.matthiasmann.twl.theme;

import de.matthiasmann.twl.renderer.Renderer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ThemeManager {

    private final Set<String> themeNames;

    private ThemeManager(Set<String> themeNames) {
        this.themeNames = themeNames;
    }

    /**
     * The renderer is not used here and only the theme names are kept, while TWL's ThemeManager
     * also loads the images and fonts that the XML names.
     */
    public static ThemeManager createThemeManager(URL url, Renderer renderer) throws IOException {
        if (url == null) {
            throw new IOException("Theme file not found");
        }
        try (InputStream in = url.openStream()) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            if (!"themes".equals(doc.getDocumentElement().getTagName())) {
                throw new IOException("Not a theme file: " + url);
            }
            Set<String> names = new HashSet<>();
            NodeList themes = doc.getElementsByTagName("theme");
            for (int i = 0; i < themes.getLength(); i++) {
                names.add(((Element) themes.item(i)).getAttribute("name"));
            }
            return new ThemeManager(names);
        } catch (SAXException | ParserConfigurationException ex) {
            throw new IOException("Can't parse theme " + url, ex);
        }
    }

    public Set<String> getThemeNames() {
        return themeNames;
    }
}
