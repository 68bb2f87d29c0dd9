package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.ProgressBarSkin;

import javafx.scene.control.Skin;

/**
 * ProgressBar is used to show progress for long lasting processes.
 * It can be used to indicate as well determined as undetermined values.
 * <p>
 * Example in a deterministic case:</p>
 * <pre>
 * {@code
 * ChangeListener<Boolean> listener = (obs, oldValue, newValue) -> {
 *      Platform.runLater(() -> {progressBar.setVisible(oldValue)});
 * };
 * main.visibleProperty().addListener(listener);
 * }</pre>
 * <p>
 * Example in an indeterminate case:</p>
 * <pre>
 * {@code progressBar = new ProgressBar();
 * progressBar.setVisible(false);
 * progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
 * }</pre>
 */
public class ProgressBar extends javafx.scene.control.ProgressIndicator {
    
    /**
     * Create a ProgressBar
     */    
    public ProgressBar() {
        // setAll replaces the style classes set by the JavaFX superclass, so this control is
        // styled only as progress-bar.
        getStyleClass().setAll(DEFAULT_STYLE_CLASS);
    }

    /**
     * {@inheritDoc}
     */
    @Override protected Skin<?> createDefaultSkin() {
        return new ProgressBarSkin(this);
    }
    
    private static final String DEFAULT_STYLE_CLASS = "progress-bar";   
}
