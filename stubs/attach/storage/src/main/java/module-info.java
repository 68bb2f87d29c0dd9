// Stand-in for the com.gluonhq.attach.storage module: the app's private storage directory.
module com.gluonhq.attach.storage {
    requires java.logging;

    exports com.gluonhq.attach.storage;
}
