/*
 * Switches a scene's theme by passing the "theme_" prefix and the constant's name to
 * StylesheetTools.replaceStylesheet; LIGHT is the default.
 */
package com.gluonhq.charm.glisten.visual;

import com.gluonhq.impl.charm.glisten.util.StylesheetTools;

import javafx.scene.Scene;

public enum Theme {
    
    LIGHT,
    DARK;
    
    private static final String THEME_PREFIX = "theme_";
    
    public void assignTo(Scene scene) {
        StylesheetTools.replaceStylesheet(scene, THEME_PREFIX, name());
    }
    
    public static Theme getDefault() {
        return LIGHT;
    }
}
