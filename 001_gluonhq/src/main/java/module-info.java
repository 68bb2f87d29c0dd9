/**
 * Declares the CloudLink client module. It needs the JSON, logging, management and XML binding
 * modules, re-exports Gluon Connect and JavaFX graphics to its users, and needs the Attach
 * storage, device, push, billing and runtime-args modules only at compile time.
 */
module com.gluonhq.cloudlink.client {
    requires java.json;
    requires java.logging;
    requires java.management;
    requires java.xml.bind;

    requires transitive com.gluonhq.connect;

    requires com.gluonhq.attach.util;
    requires static com.gluonhq.attach.storage;

    requires static com.gluonhq.attach.device;
    requires static com.gluonhq.attach.pushnotifications;
    requires static com.gluonhq.attach.inappbilling;
    requires static com.gluonhq.attach.runtimeargs;

    requires transitive javafx.graphics;

    // The user implementation package is opened only to Connect, for reflective access.
    opens com.gluonhq.impl.cloudlink.client.user to com.gluonhq.connect;

    exports com.gluonhq.cloudlink.client.data;
    exports com.gluonhq.cloudlink.client.inappbilling;
    exports com.gluonhq.cloudlink.client.media;
    exports com.gluonhq.cloudlink.client.push;
    exports com.gluonhq.cloudlink.client.usage;
    exports com.gluonhq.cloudlink.client.user;
}
