package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.LifecycleEvent;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.layout.MobileLayoutPane;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.GlistenStyleClasses;
import com.gluonhq.charm.glisten.visual.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.event.EventType;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

/**
 * The base of an application of the library. Subclasses register view factories (in their
 * constructor or {@link #init()}); {@link #start(Stage)} builds the scene - a {@link GlassPane} root
 * holding the {@link AppBar} and the current {@link View}, with layers above - adds the library's
 * base stylesheet and the theme stylesheet and shows the "splash" view when one is registered, else
 * "home".
 * <p>
 * Switching views fires {@link LifecycleEvent#HIDDEN} on the old view and
 * {@link LifecycleEvent#SHOWN} on the new one, whose {@code updateAppBar} then gets the reset app
 * bar. Views switched to with {@link ViewStackPolicy#USE} are kept in the history that
 * {@link #switchToPreviousView()} goes back through; {@link ViewStackPolicy#SKIP} views are not.
 * Escape fires {@link MobileEvent#BACK_BUTTON_PRESSED} at the topmost showing auto-hide layer, or
 * else at the current view; when nothing consumes it, the layer is hidden or the application goes
 * back a view.
 */
public abstract class MobileApplication extends Application {

    private static final Logger LOG = Logger.getLogger(MobileApplication.class.getName());

    /** The name of the first view shown. */
    public static final String HOME_VIEW = "home";
    /** The name of the view shown before "home", when registered. */
    public static final String SPLASH_VIEW = "splash";

    private static MobileApplication instance;

    private final AppBar appBar = new AppBar();
    private final MobileLayoutPane mainPane = new MobileLayoutPane();
    private final GlassPane glassPane = new GlassPane(mainPane);
    private final StatusBar statusBar = new StatusBar();
    private final ViewStack viewStack = new ViewStack();
    /** The names shown with USE, oldest first; ViewStack mirrors it. */
    private final List<String> history = new ArrayList<>();
    private final Map<String, Supplier<View>> viewFactories = new HashMap<>();
    private final Map<String, View> views = new HashMap<>();
    private final Map<String, Supplier<Layer>> layerFactories = new HashMap<>();
    private final Map<String, Layer> layers = new HashMap<>();
    private View currentView;
    private boolean goingBack;

    protected MobileApplication() {
        instance = this;
        appBar.managedProperty().bind(appBar.visibleProperty());
        mainPane.setTop(appBar);
        glassPane.getChildren().add(statusBar.fakeStatusBar);
        glassPane.addEventHandler(MobileEvent.BACK_BUTTON_PRESSED, e -> {
            if (e.getTarget() instanceof Layer) {
                ((Layer) e.getTarget()).setShowing(false);
            } else {
                switchToPreviousView();
            }
        });
    }

    /**
     * @return the running application, or null before one is created
     */
    public static MobileApplication getInstance() {
        return instance;
    }

    @Override
    public void start(Stage stage) {
        Scene scene = new Scene(glassPane, 360, 640);
        scene.getStylesheets().add(GlistenStyleClasses.impl_loadResource("glisten.css"));
        Theme.getDefault().assignTo(scene);
        scene.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                fireBackButtonPressed();
                e.consume();
            }
        });
        stage.setScene(scene);
        switchView(isViewPresent(SPLASH_VIEW) ? SPLASH_VIEW : HOME_VIEW,
                isViewPresent(SPLASH_VIEW) ? ViewStackPolicy.SKIP : ViewStackPolicy.USE);
        stage.show();
    }

    /** @return the application's app bar, shared by all views */
    public final AppBar getAppBar() {
        return appBar;
    }

    /** @return the root of the scene, which holds the layers */
    public final GlassPane getGlassPane() {
        return glassPane;
    }

    /**
     * Registers (or replaces) the factory of a view; a view the old factory made is dropped.
     *
     * @param viewName the name
     * @param supplier creates the view the first time it is needed
     */
    public final void addViewFactory(String viewName, Supplier<View> supplier) {
        viewFactories.put(viewName, supplier);
        views.remove(viewName);
    }

    /**
     * Removes the factory of a view and the view it made.
     *
     * @param viewName the name
     * @return true if a factory was registered
     */
    public final boolean removeViewFactory(String viewName) {
        views.remove(viewName);
        return viewFactories.remove(viewName) != null;
    }

    /**
     * @param viewName the name
     * @return true if a factory is registered under the name
     */
    public final boolean isViewPresent(String viewName) {
        return viewFactories.containsKey(viewName);
    }

    /**
     * Returns the view of that name, creating it with its factory the first time.
     *
     * @param viewName the name
     * @return the view, or empty when no factory is registered
     */
    public final Optional<View> retrieveView(String viewName) {
        View view = views.get(viewName);
        if (view == null && viewFactories.containsKey(viewName)) {
            view = viewFactories.get(viewName).get();
            if (view != null) {
                views.put(viewName, view);
            }
        }
        return Optional.ofNullable(view);
    }

    /**
     * Shows the view of that name and keeps it in the history.
     *
     * @param viewName the name
     * @return the view, or empty when no factory is registered
     */
    public final Optional<View> switchView(String viewName) {
        return switchView(viewName, ViewStackPolicy.USE);
    }

    /**
     * Shows the view of that name; with USE it is kept in the history, with SKIP it is not.
     *
     * @param viewName the name
     * @param viewStackPolicy USE or SKIP
     * @return the view, or empty when no factory is registered
     */
    public final Optional<View> switchView(String viewName, ViewStackPolicy viewStackPolicy) {
        boolean back = goingBack;
        goingBack = false;
        Optional<View> next = retrieveView(viewName);
        if (!next.isPresent()) {
            LOG.warning("No view registered as " + viewName);
            return next;
        }
        if (back) {
            while (!history.isEmpty() && !history.get(history.size() - 1).equals(viewName)) {
                history.remove(history.size() - 1);
            }
        } else if (viewStackPolicy == ViewStackPolicy.USE
                && (history.isEmpty() || !history.get(history.size() - 1).equals(viewName))) {
            history.add(viewName);
        }
        viewStack.clear();
        history.forEach(viewStack::add);

        View view = next.get();
        if (view != currentView) {
            View old = currentView;
            if (old != null) {
                Event.fireEvent(old, new LifecycleEvent(old, LifecycleEvent.HIDDEN));
            }
            currentView = view;
            mainPane.setCenter(view);
            resetAppBar();
            Event.fireEvent(view, new LifecycleEvent(view, LifecycleEvent.SHOWN));
        }
        return next;
    }

    /**
     * Goes back to the previous view of the history. Does nothing when there is none.
     *
     * @return the view shown, or empty when nothing changed
     */
    public final Optional<View> switchToPreviousView() {
        View before = currentView;
        goingBack = true;
        viewStack.back();
        goingBack = false;
        return currentView != before ? Optional.of(currentView) : Optional.empty();
    }

    private void resetAppBar() {
        appBar.setVisible(true);
        appBar.setNavIcon(null);
        appBar.setTitle(null);
        appBar.getActionItems().clear();
        appBar.getMenuItems().clear();
        appBar.setProgressBarVisible(false);
    }

    /**
     * Registers (or replaces) the factory of a layer; a layer the old factory made is dropped and
     * taken off the glass pane.
     *
     * @param layerName the name
     * @param supplier creates the layer the first time it is shown
     */
    public final void addLayerFactory(String layerName, Supplier<Layer> supplier) {
        dropLayer(layerName);
        layerFactories.put(layerName, supplier);
    }

    /**
     * Removes the factory of a layer and the layer it made.
     *
     * @param layerName the name
     * @return true if a factory was registered
     */
    public final boolean removeLayerFactory(String layerName) {
        dropLayer(layerName);
        return layerFactories.remove(layerName) != null;
    }

    private void dropLayer(String layerName) {
        Layer old = layers.remove(layerName);
        if (old != null) {
            glassPane.getLayers().remove(old);
        }
    }

    /**
     * @param layerName the name
     * @return true if a factory is registered under the name
     */
    public final boolean isLayerPresent(String layerName) {
        return layerFactories.containsKey(layerName);
    }

    /**
     * Shows the layer of that name on the glass pane, creating it with its factory the first time.
     *
     * @param layerName the name
     */
    public final void showLayer(String layerName) {
        Layer layer = layers.get(layerName);
        if (layer == null) {
            Supplier<Layer> factory = layerFactories.get(layerName);
            if (factory == null) {
                LOG.warning("No layer registered as " + layerName);
                return;
            }
            layer = factory.get();
            layers.put(layerName, layer);
        }
        if (!glassPane.getLayers().contains(layer)) {
            glassPane.getLayers().add(layer);
        }
        layer.show();
    }

    /**
     * Hides the layer of that name if it is showing; null or unknown names are ignored.
     *
     * @param layerName the name
     */
    public final void hideLayer(String layerName) {
        Layer layer = layerName == null ? null : layers.get(layerName);
        if (layer != null && layer.isShowing()) {
            layer.setShowing(false);
        }
    }

    private void fireBackButtonPressed() {
        EventTarget target = currentView != null ? currentView : glassPane;
        List<Layer> glassLayers = glassPane.getLayers();
        for (int i = glassLayers.size() - 1; i >= 0; i--) {
            Layer layer = glassLayers.get(i);
            if (layer.isShowing() && layer.isAutoHide()) {
                target = layer;
                break;
            }
        }
        Event.fireEvent(target, new MobileEvent(target, MobileEvent.BACK_BUTTON_PRESSED));
    }

    /**
     * Events of the mobile platform.
     */
    public static class MobileEvent extends Event {

        /** The back button (Escape on desktop) was pressed. */
        public static final EventType<MobileEvent> BACK_BUTTON_PRESSED = new EventType<>(Event.ANY, "BACK_BUTTON_PRESSED");

        public MobileEvent(Object source, EventType<MobileEvent> eventType) {
            super(source, null, eventType);
        }
    }
}
