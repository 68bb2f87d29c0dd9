/**
 * Exports the sign-in views; cloudlink client and `javafx.web` are required transitively, so
 * modules reading this one read them too.
 */
module com.gluonhq.charm.glisten.connect.view {

    requires transitive com.gluonhq.cloudlink.client;

    requires com.gluonhq.charm.glisten;
    requires java.json;
    requires java.logging;
    requires transitive javafx.web;

    exports com.gluonhq.impl.charm.glisten.connect.view;
}
