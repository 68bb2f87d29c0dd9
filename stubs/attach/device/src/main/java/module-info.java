// Stand-in for the com.gluonhq.attach.device module: facts about this machine.
module com.gluonhq.attach.device {
    requires java.logging;

    exports com.gluonhq.attach.device;
}
