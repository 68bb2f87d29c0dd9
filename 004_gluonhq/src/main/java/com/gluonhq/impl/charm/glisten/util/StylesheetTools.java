package com.gluonhq.impl.charm.glisten.util;

import java.util.Locale;

import javafx.scene.Scene;

/**
 * Finds the library's stylesheets and swaps named stylesheets on a scene.
 */
public final class StylesheetTools {

    private StylesheetTools() {
    }

    /**
     * Nothing to set up: the stylesheets are found next to this class.
     *
     * @param classLoader ignored, may be null
     */
    public static void init(ClassLoader classLoader) {
    }

    /**
     * Returns the external form of a stylesheet, e.g. "glisten.css" or "theme_light.css".
     *
     * @param stylesheet the file name
     * @return a URL string for {@link Scene#getStylesheets()}
     */
    public static String asResource(String stylesheet) {
        return StylesheetTools.class.getResource(stylesheet).toExternalForm();
    }

    /**
     * Removes every stylesheet of the scene whose file name starts with the prefix, then adds
     * the one named prefix + name in lower case + ".css".
     *
     * @param scene the scene
     * @param prefix the prefix, e.g. "theme_"
     * @param name the name, e.g. "DARK" for theme_dark.css
     */
    public static void replaceStylesheet(Scene scene, String prefix, String name) {
        scene.getStylesheets().removeIf(s -> s.substring(s.lastIndexOf('/') + 1).startsWith(prefix));
        scene.getStylesheets().add(asResource(prefix + name.toLowerCase(Locale.ROOT) + ".css"));
    }
}
