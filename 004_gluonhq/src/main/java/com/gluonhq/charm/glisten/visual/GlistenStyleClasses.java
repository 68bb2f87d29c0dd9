package com.gluonhq.charm.glisten.visual;

import com.gluonhq.impl.charm.glisten.util.StylesheetTools;

import javafx.scene.Node;

/**
 * A group of Style classes as defined by Glisten. Style classes are a simple way to define look and feel that can be applied to any Node. By default,
 * the Node comes with at least one styling class that defines it, and fits in the default theme. However, you can retheme your node by adding
 * additional style classes. Advanced users can also create their own theme styleable.<br>
 * <br>
 * 
 * Here is a list of all Control nodes in Glisten and the styles available for them:</br>
 * <ul>
 * 	<li> {@link com.gluonhq.charm.glisten.control.ButtonBar ButtonBar}
 * 		 <ul><li>{@link #ICON_TEXT}</li></ul>
 *  </li>
 * 	<li> {@link com.gluonhq.charm.glisten.control.Button Button}
 * 		 <ul><li>{@link #BUTTON_FLAT}</li>
 *       	 <li>{@link #BUTTON_ROUND}</li></ul>
 *  </li>
 * 	<li> {@link com.gluonhq.charm.glisten.control.TextField TextField}
 * 	 	 <ul><li>{@link #TEXT_INPUT_FULL_WIDTH}</li></ul>
 *  </li>
 * 	<li> {@link com.gluonhq.charm.glisten.control.PasswordField PasswordField}
 * 	 	 <ul><li>{@link #TEXT_INPUT_FULL_WIDTH}</li></ul>
 *  </li>
 * 	<li> {@link com.gluonhq.charm.glisten.control.TextArea TextArea}
 * 	 	 <ul><li>{@link #TEXT_INPUT_FULL_WIDTH}</li></ul>
 *  </li>
 * 	<li> <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/control/ComboBox.html">javafx.scene.control.ComboBox</a>
 * 	 	 <ul><li>{@link #TEXT_INPUT_FULL_WIDTH}</li></ul>
 *  </li>
 * 	<li> {@link com.gluonhq.charm.glisten.control.ToggleButtonGroup ToggleButtonGroup}
 * 	 	 <ul><li>{@link #ICON_TEXT}</li></ul>
 *  </li>
 * 	<li> {@link com.gluonhq.charm.glisten.control.TextInputControl TextInputControl}
 * 	 	 <ul><li>{@link #TEXT_INPUT_FULL_WIDTH}</li></ul>
 *  </li>
 * 	<li> {@link javafx.scene.control.ToggleButton ToggleButton}
 * 	 	 <ul><li>{@link #TOGGLE_BUTTON_SWITCH}</li></ul>
 *  </li>
 * 	<li> {@link javafx.scene.control.TabPane TabPane}
 * 	 	 <ul><li>{@link #TAB_PANE_INVERTED}</li></ul>
 *  </li>
 * </ul>
 * For a deeper introduction to Theme styles see: 
 * <a href="http://docs.oracle.com/javase/8/scene/jfxpub-css.htm#JFXSC-GUID-60AEFD12-1ED4-42E5-8355-A457BC5BEBC2">Introduction to Style Classes</a> <br>
 * 
 */
public final class  GlistenStyleClasses {
    
    /**
     * Only static members are offered, so the class is never instantiated.
     */
    private GlistenStyleClasses() {
        // no-op
    }
    
    /**
     * Add the given style class(es) to the given node
     */
    public static void applyStyleClass(Node n, String... styleClasses) {
        // A null or empty argument list leaves the node's style classes untouched.
        if (styleClasses == null || styleClasses.length == 0) {
            return;
        }
        for (String styleClass : styleClasses) {
            // Classes already present are skipped, so applying "flat" twice, or listing it twice
            // in one call, leaves a single entry.
            if (!n.getStyleClass().contains(styleClass)) {
                n.getStyleClass().add(styleClass);
            }
        }
    }
    
    /**
     * Guards the one-time StylesheetTools initialisation done on the first resource load.
     */
    private static boolean stylesheetToolsInitialized = false;
    /**
     * Loads a given Styleable and returns a String resource with the URI.
     *
     * @param stylesheet the stylesheet to read.
     * @return the uri.
     */
    public static String impl_loadResource(String stylesheet) {
        // The flag is set only after init returns, so an init that throws is tried again on the
        // next call; later calls go straight to asResource.
        if (! stylesheetToolsInitialized) {
            StylesheetTools.init(null);
            stylesheetToolsInitialized = true;
        }
        return StylesheetTools.asResource(stylesheet);
    }

    // Lists of Style Classes
    /** Lists of Style Classes */
    public static final String LIGHT = "light";
    /** Lists of Style Classes */
    public static final String DARK = "dark";

    //
    // ButtonBar
    //
    /** For {@link com.gluonhq.charm.glisten.control.ButtonBar ButtonBar} */
    public static final String ICON_TEXT = "icon-text";

    //
    // Button
    //
    /** For {@link com.gluonhq.charm.glisten.control.Button Button} */
    public static final String BUTTON_FLAT = "flat";
    /** For {@link com.gluonhq.charm.glisten.control.Button Button} */
    public static final String BUTTON_ROUND = "round";
    
    //
    // Text Input controls
    //
    /** For {@link com.gluonhq.charm.glisten.control.TextField TextField}, PasswordField, TextArea, ComboBox */
    public static final String TEXT_INPUT_FULL_WIDTH = "full-width";

    //
    // Toggle buttons
    //
    /** For {@link javafx.scene.control.ToggleButton ToggleButton} */
    public static final String TOGGLE_BUTTON_SWITCH = "switch";
    
    //
    // TabPane
    //
    /** For {@link javafx.scene.control.TabPane TabPane} */
    public static final String TAB_PANE_INVERTED = "inverted";
}
