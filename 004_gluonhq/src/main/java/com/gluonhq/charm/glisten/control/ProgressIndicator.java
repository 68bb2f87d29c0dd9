package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.ProgressIndicatorSkin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableDoubleProperty;
import javafx.css.Styleable;
import javafx.css.StyleableDoubleProperty;
import javafx.css.StyleableProperty;
import javafx.css.converter.SizeConverter;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * ProgressIndicator is used to indicate either a determined or an undetermined value.
 * Gluon Charm's ProgressIndicator offers a new circular determined progress.
 * <p>
 * Example in a deterministic case:</p>
 * <pre>
 * {@code
 * ChangeListener<Boolean> listener = (obs, oldValue, newValue) -> {
 *      Platform.runLater(() -> {progressIndicator.setVisible(oldValue)});
 * };
 * main.visibleProperty().addListener(listener);
 * }</pre>
 * <p>
 * Example in an indeterminate case:</p>
 * <pre>
 * {@code progressIndicator = new ProgressIndicator();
 * progressIndicator.setVisible(false);
 * progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
 * }</pre>
 */
public class ProgressIndicator extends javafx.scene.control.ProgressIndicator {

    /**
     * Create a ProgressIndicator
     */
    public ProgressIndicator() {
        // setAll replaces the superclass's style classes, leaving only progress-indicator.
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Skin<?> createDefaultSkin() {
        return new ProgressIndicatorSkin(this);
    }

    private static final String DEFAULT_STYLE_CLASS = "progress-indicator";

    /**
     * Sets the value of the radius property
     *
     * @param value to be set
     */
    public final void setRadius(double value) {
        radiusProperty().set(value);
    }

    /**
     * Returns the current value of the radius property
     *
     * @return the current value
     */
    public final double getRadius() {
        return radius.get();
    }
    /**
     * The default of 12.0 matches the CssMetaData default below, so an unstyled indicator and a
     * reset -fx-radius agree.
     */
    private StyleableDoubleProperty radius = new SimpleStyleableDoubleProperty(RADIUS, this, "radius", 12.0);

    /**
     * Indicates how large is this indicator. 
     * @return a StyableProperty for the indicator radius
     */
    public final StyleableDoubleProperty radiusProperty() {
        return radius;
    }

    /**
     * Maps -fx-radius to the radius property. SizeConverter converts CSS sizes, including units,
     * to pixels.
     */
    private static final CssMetaData<ProgressIndicator, Number> RADIUS
            = new CssMetaData<ProgressIndicator, Number>("-fx-radius",
                    SizeConverter.getInstance(), 12.0) {
        @Override
        public boolean isSettable(ProgressIndicator node) {
            // CSS may not override a bound radius. A null field counts as settable.
            return node.radius == null || !node.radius.isBound();
        }

        @Override
        public StyleableProperty<Number> getStyleableProperty(ProgressIndicator node) {
            return node.radiusProperty();
        }
    };
    private static final List<CssMetaData<? extends Styleable, ?>> STYLEABLES;

    static {
        // Starts from Control's metadata, not the JavaFX ProgressIndicator's, then adds
        // -fx-radius. The resulting list is unmodifiable and shared by every instance.
        final List<CssMetaData<? extends Styleable, ?>> styleables
                = new ArrayList<>(Control.getClassCssMetaData());
        styleables.add(RADIUS);
        STYLEABLES = Collections.unmodifiableList(styleables);
    }

    /**
     * @return The CssMetaData associated with this class, which may include the
     * CssMetaData of its super classes.
     */
    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        return STYLEABLES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData() {
        // Returns the shared static list, so a subclass adding styleable properties has to
        // override this.
        return getClassCssMetaData();
    }
}
