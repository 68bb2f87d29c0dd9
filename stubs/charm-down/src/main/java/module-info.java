// Stand-in for the com.gluonhq.charm.down module: platform and device services for the controls.
module com.gluonhq.charm.down {
    requires transitive javafx.graphics;

    exports com.gluonhq.charm.down;
    exports com.gluonhq.charm.down.plugins;
}
