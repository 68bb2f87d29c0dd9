package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.mvc.View;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Access to the running {@link MobileApplication}'s views and app bar for code that does not hold
 * the application; every call goes to {@link MobileApplication#getInstance()}.
 */
public final class AppManager {

    private static final AppManager INSTANCE = new AppManager();

    private AppManager() {
    }

    /**
     * @return the manager, or null while no application exists
     */
    public static AppManager getInstance() {
        return MobileApplication.getInstance() == null ? null : INSTANCE;
    }

    private static MobileApplication application() {
        return MobileApplication.getInstance();
    }

    /** @see MobileApplication#addViewFactory(String, Supplier) */
    public void addViewFactory(String viewName, Supplier<View> supplier) {
        application().addViewFactory(viewName, supplier);
    }

    /** @see MobileApplication#isViewPresent(String) */
    public boolean isViewPresent(String viewName) {
        return application().isViewPresent(viewName);
    }

    /** @see MobileApplication#retrieveView(String) */
    public Optional<View> retrieveView(String viewName) {
        return application().retrieveView(viewName);
    }

    /** @see MobileApplication#switchView(String, ViewStackPolicy) */
    public Optional<View> switchView(String viewName, ViewStackPolicy viewStackPolicy) {
        return application().switchView(viewName, viewStackPolicy);
    }

    /** @see MobileApplication#switchToPreviousView() */
    public Optional<View> switchToPreviousView() {
        return application().switchToPreviousView();
    }

    /** @see MobileApplication#getAppBar() */
    public AppBar getAppBar() {
        return application().getAppBar();
    }
}
