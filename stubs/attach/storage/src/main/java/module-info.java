// Stand-in for the com.gluonhq.attach.storage module: the app's private storage directory.
module com.gluonhq.attach.storage {
    exports com.gluonhq.attach.storage;
}
