package com.gluonhq.cloudlink.client.user;

import com.gluonhq.connect.GluonObservableList;

/**
 * Supplies the login methods an {@link AuthenticationView} offers.
 */
public interface AuthenticationProvider {

    GluonObservableList<? extends LoginMethod> retrieveLoginMethods();
}
