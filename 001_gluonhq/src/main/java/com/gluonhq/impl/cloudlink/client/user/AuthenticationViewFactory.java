/*
 * Lazily creates one shared AuthenticationView by reflection from a class name read from a system
 * property with a fixed default, then hands the same instance to every later caller.
 */
package com.gluonhq.impl.cloudlink.client.user;

import com.gluonhq.cloudlink.client.user.AuthenticationView;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthenticationViewFactory {

    private static final Logger LOG = Logger.getLogger(AuthenticationViewFactory.class.getName());

    private static AuthenticationView instance = null;
    private static final String CHARM_CONNECT_AUTHENTICATIONVIEW = "com.gluonhq.cloudlink.client.user.AuthenticationView";
    private static final String GLISTEN_AUTHENTICATIONVIEW_CLASSNAME = "com.gluonhq.impl.charm.glisten.connect.view.GlistenAuthenticationView";

    /**
     * Synchronized so that concurrent first calls build at most one view. If construction fails,
     * the warning is logged, instance stays null, null is returned, and the next call tries again.
     */
    public synchronized static AuthenticationView getAuthenticationView() {
        if (instance == null) {

            String authenticationViewClassName = System.getProperty(CHARM_CONNECT_AUTHENTICATIONVIEW,
                    // defaults to the glisten authentication view
                    GLISTEN_AUTHENTICATIONVIEW_CLASSNAME);

            LOG.log(Level.INFO, "Trying to construct AuthenticationView for class {0}", authenticationViewClassName);

            if (authenticationViewClassName != null) {
                try {
                    // The named class must implement AuthenticationView and have a no-arg
                    // constructor reachable by reflection; the cast itself is unchecked.
                    Class<AuthenticationView> authenticationViewClass = (Class<AuthenticationView>) Class.forName(authenticationViewClassName);
                    instance = authenticationViewClass.getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                        | SecurityException | NoSuchMethodException | InvocationTargetException ex) {
                    LOG.log(Level.WARNING, "Could not instantiate AuthenticationView for class " + authenticationViewClassName, ex);
                }
            }
        }
        return instance;
    }
}
