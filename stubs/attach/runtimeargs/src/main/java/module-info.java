// Stand-in for the com.gluonhq.attach.runtimeargs module, which callers require but do not use.
module com.gluonhq.attach.runtimeargs {
    exports com.gluonhq.attach.runtimeargs;
}
