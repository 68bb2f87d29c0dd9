// Stand-in for the com.gluonhq.attach.runtimeargs module, which the cloud client requires but
// does not use, so it holds no classes.
module com.gluonhq.attach.runtimeargs {
}
