// Stand-in for the com.gluonhq.attach.pushnotifications module: registration for push messages.
module com.gluonhq.attach.pushnotifications {
    requires java.logging;
    requires transitive javafx.base;
    requires javafx.graphics;

    exports com.gluonhq.attach.pushnotifications;
}
