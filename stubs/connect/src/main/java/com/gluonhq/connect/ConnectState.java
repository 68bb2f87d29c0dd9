// Stand-in for the maker's data-connection library: the state of a connection observable.
package com.gluonhq.connect;

/**
 * The states a {@link GluonObservable} passes through while its data is read or written.
 */
public enum ConnectState {
    READY, RUNNING, SUCCEEDED, FAILED, CANCELLED, REMOVED
}
