/*
 * Holds the state of a refresh indicator as JavaFX properties: overall progress (starting at -1),
 * pull progress (starting at 0), a PULLING or REFRESHING mode and a radius. RefreshIndicatorSkin,
 * created in createDefaultSkin, does the drawing. The radius is the one CSS-styleable property.
 * Its RADIUS metadata maps -fx-radius onto it and is appended to Control's metadata in STYLEABLES,
 * which getControlCssMetaData returns so that stylesheets can set it.
 */
package com.gluonhq.impl.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.RefreshIndicatorSkin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.CssMetaData;
import javafx.css.SimpleStyleableDoubleProperty;
import javafx.css.Styleable;
import javafx.css.StyleableDoubleProperty;
import javafx.css.StyleableProperty;
import javafx.css.converter.SizeConverter;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

public class RefreshIndicator extends Control {
    
    /***************************************************************************
     *                                                                         *
     * Constructors                                                            *
     *                                                                         *
     **************************************************************************/    
    
    public RefreshIndicator() {
        // setAll replaces whatever style classes the node had, leaving refresh-indicator as the
        // only one that stylesheets can match.
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
    }
    
    /***************************************************************************
     *                                                                         *
     * Properties                                                              *
     *                                                                         *
     **************************************************************************/
    
    private DoubleProperty progress = new SimpleDoubleProperty(this, "progress", -1);
    
    /**
     * Stores the value as given with no range check, so the initial -1 and any other number pass
     * through unchanged.
     */
    public final void setProgress(double progress) {
        this.progress.set(progress);
    }

    public final double getProgress() {
        return progress.get();
    }

    public final DoubleProperty progressProperty() {
        return progress;
    }

    /**
     * Kept apart from progress; it starts at 0 and, like progress, is not clamped by this class.
     */
    private DoubleProperty pullProgress = new SimpleDoubleProperty(this, "pullProgress", 0);

    public double getPullProgress() {
        return pullProgress.get();
    }

    public DoubleProperty pullProgressProperty() {
        return pullProgress;
    }

    public void setPullProgress(double pullProgress) {
        this.pullProgress.set(pullProgress);
    }

    /**
     * Unlike the other properties it is built with no bean or name, and it starts in PULLING;
     * nothing here rejects null.
     */
    private final ObjectProperty<Mode> mode = new SimpleObjectProperty(Mode.PULLING);
    
    public final Mode getMode() {
        return mode.get();
    }

    public final void setMode(Mode mode) {
        this.mode.set(mode);
    }

    public final ObjectProperty<Mode> modeProperty() {
        return mode;
    }

    /***************************************************************************
     *                                                                         *
     * Stylesheet Handling                                                     *
     *                                                                         *
     **************************************************************************/    

    private static final String DEFAULT_STYLE_CLASS = "refresh-indicator";
    
    /***************************************************************************
     *                                                                         *
     * Public API                                                              *
     *                                                                         *
     **************************************************************************/    
    
    @Override protected Skin<?> createDefaultSkin() {
        // JavaFX calls this only when no skin has been set by other means, such as the CSS
        // -fx-skin property.
        return new RefreshIndicatorSkin(this);
    }
    
    /***************************************************************************
     *                                                                         *
     * Supporting classes                                                      *
     *                                                                         *
     **************************************************************************/
    
    public enum Mode {PULLING, REFRESHING}

    /**
     * Styleable through RADIUS; the 12 here matches the metadata's initial value, so an unstyled
     * indicator keeps radius 12.
     */
    private StyleableDoubleProperty radius = new SimpleStyleableDoubleProperty(RADIUS, this, "radius", 12D);
    
    public final void setRadius(double value) { radiusProperty().set(value); }
    public final double getRadius() { return radius.get(); }
    public final StyleableDoubleProperty radiusProperty() { return radius; }

    /**
     * SizeConverter lets a stylesheet give -fx-radius in size units such as px or em and turns it
     * into a number.
     */
    private static final CssMetaData<RefreshIndicator,Number> RADIUS = new CssMetaData<RefreshIndicator,Number>("-fx-radius", SizeConverter.getInstance(), 12D) {
        @Override
        public boolean isSettable(RefreshIndicator node) {
            // CSS must not overwrite a bound radius, so styling is refused while it is bound; the
            // null check covers a node whose field is not yet assigned.
            return node.radius == null || !node.radius.isBound();
        }

        @Override
        public StyleableProperty<Number> getStyleableProperty(RefreshIndicator node) {
            // The cast holds because radius is a SimpleStyleableDoubleProperty, which implements
            // StyleableProperty<Number>.
            return (StyleableProperty<Number>)node.radiusProperty();
        }
    };

    private static final List<CssMetaData<? extends Styleable, ?>> STYLEABLES;
    static {
        // Control's list is copied first so that inherited properties keep working, then RADIUS is
        // added and the result is wrapped as unmodifiable.
        final List<CssMetaData<? extends Styleable, ?>> styleables = new ArrayList<>(Control.getClassCssMetaData());
        Collections.addAll(styleables,
            RADIUS
        );
        STYLEABLES = Collections.unmodifiableList(styleables);
    }

    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        return STYLEABLES;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<CssMetaData<? extends Styleable, ?>> getControlCssMetaData() {
        // Returning the shared class list gives every instance the same metadata, so the CSS
        // engine sees -fx-radius on each indicator.
        return getClassCssMetaData();
    }    
}
