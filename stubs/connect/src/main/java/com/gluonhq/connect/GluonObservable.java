// Stand-in for the maker's data-connection library: what both connection observables share.
package com.gluonhq.connect;

import javafx.beans.property.ObjectProperty;

/**
 * Common view of {@link GluonObservableObject} and {@link GluonObservableList}: a state and the
 * exception of a failed call. It is the source of every {@link ConnectStateEvent}.
 */
public interface GluonObservable {

    ObjectProperty<ConnectState> stateProperty();

    ConnectState getState();

    Throwable getException();
}
