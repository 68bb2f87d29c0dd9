// Stand-in for the maker's data-connection library: what both connection observables share.
package com.gluonhq.connect;

import javafx.beans.property.ObjectProperty;

/**
 * Common view of {@link GluonObservableObject} and {@link GluonObservableList}: a state and the
 * exception of a failed call. It is the source of every {@link ConnectStateEvent}.
 */
public interface GluonObservable {

    ObjectProperty<ConnectState> stateProperty();

    /** The exception of the failed call, kept by the implementing class. */
    ObjectProperty<Throwable> exceptionProperty();

    default ConnectState getState() {
        return stateProperty().get();
    }

    default void setState(ConnectState state) {
        stateProperty().set(state);
    }

    default Throwable getException() {
        return exceptionProperty().get();
    }

    default void setException(Throwable exception) {
        exceptionProperty().set(exception);
    }
}
