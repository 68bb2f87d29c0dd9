// Stand-in for the com.gluonhq.attach.util module: the platform the app runs on.
module com.gluonhq.attach.util {
    exports com.gluonhq.attach.util;
}
