/**
 * The controls library: the application shell, views, app bar, layers, controls and skins.
 */
module com.gluonhq.charm.glisten {

    requires transitive javafx.controls;
    requires com.gluonhq.charm.down;
    requires java.logging;
    // the webjar holding MaterialIcons-Regular.ttf (an automatic module named after its file)
    requires material.design.icons;

    exports com.gluonhq.charm.glisten.animation;
    exports com.gluonhq.charm.glisten.application;
    exports com.gluonhq.charm.glisten.control;
    exports com.gluonhq.charm.glisten.layout;
    exports com.gluonhq.charm.glisten.layout.layer;
    exports com.gluonhq.charm.glisten.layout.responsive.grid;
    exports com.gluonhq.charm.glisten.mvc;
    exports com.gluonhq.charm.glisten.visual;
    exports com.gluonhq.impl.charm.glisten.animation;
    exports com.gluonhq.impl.charm.glisten.control;
    exports com.gluonhq.impl.charm.glisten.control.skin;
    exports com.gluonhq.impl.charm.glisten.control.skin.navigationdrawer;
    exports com.gluonhq.impl.charm.glisten.control.skin.util;
    exports com.gluonhq.impl.charm.glisten.util;

    // CSS -fx-skin creates skins reflectively
    opens com.gluonhq.impl.charm.glisten.control.skin to javafx.controls, javafx.graphics;
}
