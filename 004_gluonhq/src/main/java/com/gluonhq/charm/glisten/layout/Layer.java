package com.gluonhq.charm.glisten.layout;

import com.gluonhq.charm.glisten.animation.NoTransition;
import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.application.MobileApplication;

import java.util.Optional;
import java.util.function.Function;

import javafx.animation.Transition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.StackPane;

/**
 * <p>
 * A Layer is an encapsulating container that resides in a {@link MobileLayoutPane}, such as
 * the {@link GlassPane}. It should be used for any element that should be placed in a "Layer"
 * that floats on top of the MobileApplication, like Dialogs, Notifications, etc. Within this Layer
 * can any JavaFX node be placed. It can be shown and hidden. When shown, the transition
 * created by the {@link #showTransitionFactoryProperty() show transition factory} is played.
 * When a Layer in the GlassPane is shown it places itself on the
 * {@link MobileLayoutPane#getLayers() list of GlassPane layers}.
 * </p>
 *
 * <p>
 * A layer can be kept in memory if reopening it instead of creating a new one
 * is intended. An example could be a Dialog. 
 * </p>
 * 
 */
public class Layer extends StackPane {

    public static final double DEFAULT_BACKGROUND_FADE_LEVEL = 0.5;

    /**
     * A null pane yields false, so hide() skips the glass pane for a layer not yet placed in any
     * pane.
     */
    static boolean isGlassPane(MobileLayoutPane layoutPane) {
        return layoutPane instanceof GlassPane;
    }

    public Layer() {
        // To be able to click through the contentPane
        setPickOnBounds(false);
    }

    /**
     * Reports if the Layer is showing or not. Setting it shows or hides the layer.
     */
    public final BooleanProperty showingProperty() { return showingProperty; }

    public final boolean isShowing() { return showingProperty.get(); }

    public final void setShowing(boolean show) { showingProperty.set(show); }

    /**
     * This is the path from the flag to show() and hide(). show() sets the flag to true, its
     * current value, so no second invalidation follows.
     */
    private final BooleanProperty showingProperty = new SimpleBooleanProperty(
            this, "showing", false) {
        @Override
        protected void invalidated() {
            if (isShowing()) {
                show();
                // Visibility is set after show(), so the layer is already among the glass pane's
                // layers and laid out when it appears. Hiding only makes it invisible; it stays in
                // the layers list and can be shown again.
                setVisible(true);
            } else {
                hide();
                setVisible(false);
            }
        }
    };

    /**
     * Defines if the Layer should hide if anywhere outside the layer is pressed.
     */
    public final BooleanProperty autoHideProperty() {
        return autoHideProperty;
    }

    public final boolean isAutoHide() { return autoHideProperty.get(); }

    public final void setAutoHide(boolean value) { autoHideProperty.set(value); }

    private final BooleanProperty autoHideProperty = new SimpleBooleanProperty(
            this, "autoHide",true);

    private final ObjectProperty<MobileLayoutPane> mobileLayoutPane = new SimpleObjectProperty<>(
            this, "mobileLayoutPane");

    /**
     * Set by MobileLayoutPane when the layer is added and cleared to null when it is removed.
     */
    final void setMobileLayoutPane(MobileLayoutPane pane) {
        mobileLayoutPane.set(pane);
    }

    public final MobileLayoutPane getMobileLayoutPane() { return mobileLayoutPane.get(); }

    public final ObjectProperty<MobileLayoutPane> mobileLayoutPaneProperty() {
        return mobileLayoutPane;
    }

    /**
     * Defines the transition that will be played when the layer is revealed.
     */
    private final ObjectProperty<Function<Layer, Transition>> showTransitionFactoryProperty = new SimpleObjectProperty<>(this, "showTransitionFactory");
    public final ObjectProperty<Function<Layer,Transition>> showTransitionFactoryProperty() { return showTransitionFactoryProperty; }
    public final Function<Layer,Transition> getShowTransitionFactory() { return showTransitionFactoryProperty.get(); }
    public final void setShowTransitionFactory(Function<Layer,Transition> value) { showTransitionFactoryProperty.set(value); }

    public final DoubleProperty backgroundFadeProperty() {
        return backgroundFade;
    }

    public final void setBackgroundFade(double level) {
        backgroundFade.set(level);
    }

    public final double getBackgroundFade() {
        return backgroundFade.get();
    }

    private final DoubleProperty backgroundFade = new SimpleDoubleProperty(
            0.0);

    /**
     * Add this layer to the GlassPane if such isn't already added and playing its showing transition.
     * Called automatically if the user set {@link #showingProperty} to true.
     */
    @SuppressWarnings("WeakerAccess")
    public void show() {

        // Acts on the application's glass pane when this layer belongs to a GlassPane, or to no
        // pane yet while an application runs.
        if (isGlassPane(getMobileLayoutPane())
                || getMobileLayoutPane() == null && MobileApplication.getInstance() != null) {
            GlassPane glassPane = MobileApplication.getInstance().getGlassPane();

            // If the glass pane doesn't already contain this layer,
            // add it
            if (!glassPane.getLayers().contains(this)) {
                // Adding it a second time would make it a duplicate child of the pane and run
                // initialize() again.
                glassPane.getLayers().add(this);
            }

            // Make sure the glassPane lays out this layer
            glassPane.requestLayout();
        }

        // Setting a bound property throws, so a bound flag is left to its binding; an unbound flag
        // is updated so a direct call to show() is reflected in showing.
        if (!showingProperty().isBound()) {
            setShowing(true);
        }

        // Play the show transition
        getShowTransition().play();
    }

    /**
     * Called if the user set {@link #showingProperty} to false.
     * Requests a new layout of the GlassPane if this layer resides in it.
     */
    public void hide() {

        if (isGlassPane(getMobileLayoutPane())) {
            // Make sure the glassPane lays out this layer
            MobileApplication.getInstance().getGlassPane().requestLayout();
        }
    }

    /**
     * Used internally. This method is called when a Layer is added to a 
     * MobileLayoutPane.
     * Do not use this method as a constructor (use the Layer's constructor).
     */
    protected void initialize() { }

    @Override
    public void layoutChildren() {
        // MobileLayoutPane calls this directly right after it sizes the layer.
        super.layoutChildren();
    }

    /**
     * Used internally. This method is called when a Layer gets removed from a
     * MobileLayoutPane. Use this method as a destructor called when the layer is removed from the MobileLayoutPane.
     */
    protected void dispose() {
        // Same guard as in show(). Clearing the flag runs hide() while the layer still references
        // its pane.
        if (!showingProperty().isBound()) {
            setShowing(false);
        }
    }

    /**
     * Get the {@link #showTransitionFactoryProperty() show transition factory} or
     * a {@link NoTransition NoTransition} if there is none.
     */
    public Transition getShowTransition() {
        // The factory is called on every show, so each show plays a freshly built transition; a
        // null factory gives a NoTransition.
        return Optional.ofNullable(getShowTransitionFactory())
                       .map(factory -> factory.apply(this))
                       .orElse(new NoTransition());
    }
}
