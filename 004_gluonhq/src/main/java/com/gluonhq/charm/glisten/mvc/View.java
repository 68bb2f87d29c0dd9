package com.gluonhq.charm.glisten.mvc;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.LifecycleEvent;
import com.gluonhq.charm.glisten.layout.MobileLayoutPane;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.scene.Node;

/**
 * A screen of the application. The application shows one view at a time under the app bar and
 * fires {@link LifecycleEvent#SHOWN} and {@link LifecycleEvent#HIDDEN} on it; when shown, the view
 * gets the freshly reset app bar through {@link #updateAppBar(AppBar)}. Being a
 * {@link MobileLayoutPane}, a view can hold layers such as a floating action button.
 */
public class View extends MobileLayoutPane {

    private final ReadOnlyBooleanWrapper showing = new ReadOnlyBooleanWrapper(this, "showing");

    public View() {
        this(null, null);
    }

    public View(Node content) {
        this(null, content);
    }

    public View(String name) {
        this(name, null);
    }

    /**
     * @param name the view's name; the application knows views by the names of their factories
     * @param content the center node, or null
     */
    public View(String name, Node content) {
        super(content);
        getStyleClass().add("view");
        addEventHandler(LifecycleEvent.SHOWN, e -> {
            MobileApplication application = MobileApplication.getInstance();
            if (application != null) {
                updateAppBar(application.getAppBar());
            }
            showing.set(true);
        });
        addEventHandler(LifecycleEvent.HIDDEN, e -> showing.set(false));
    }

    /**
     * @return true while this view is the application's current view
     */
    public final ReadOnlyBooleanProperty showingProperty() {
        return showing.getReadOnlyProperty();
    }

    public final boolean isShowing() {
        return showing.get();
    }

    /**
     * @return the application's view manager, or null before the application exists
     */
    public AppManager getAppManager() {
        return AppManager.getInstance();
    }

    /**
     * Called each time the view is shown, with the app bar reset to an empty, visible bar.
     *
     * @param appBar the application's app bar
     */
    protected void updateAppBar(AppBar appBar) {
    }
}
