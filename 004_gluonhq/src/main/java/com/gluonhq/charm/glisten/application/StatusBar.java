/*
 * Mirrors the background colour that CSS gives a hidden, unmanaged Region onto the platform status
 * bar. When the region's background changes, the last Color fill is copied into the color
 * property, or black if there is none. The property's invalidation then passes that colour to
 * StatusBarService, if the service is present. Pseudo-class changes are forwarded to the region so
 * stylesheets can pick a different colour.
 */
package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.StatusBarService;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public class StatusBar {
    
    Region fakeStatusBar;
    StatusBar(){            
        fakeStatusBar = new Region();
        fakeStatusBar.getStyleClass().add("status-bar");
        // Invisible, unmanaged and zero-sized, so the region only carries styling and takes no
        // space in layout.
        fakeStatusBar.setVisible(false);
        fakeStatusBar.setManaged(false);
        fakeStatusBar.setMaxSize(0,0);
        fakeStatusBar.backgroundProperty().addListener((o) -> {
            updateStatusBarFromCSS();
        });
    }

    /**
     * Color of the system status bar
     */
    private ObjectProperty<Color> colorProperty = new SimpleObjectProperty<Color>(this, "color", Color.BLACK) {
        @Override
        protected void invalidated() {
            // The initial BLACK value does not fire invalidation, so the service is first called
            // only when the colour changes.
            setStatusBarColor(getColor());
        }
    };

    public final ObjectProperty<Color> colorProperty() {
        return colorProperty;
    }

    public final void setColor(Color color) {
        colorProperty.set(color);
    }

    public final Color getColor() {
        return colorProperty.get();
    }
    
    public final void pseudoClassStateChanged(PseudoClass pseudoClass, boolean active){
        fakeStatusBar.pseudoClassStateChanged(pseudoClass, active);
    }
    
    private void updateStatusBarFromCSS() {
        // A CSS reapply resets the background to null before styling it again.
        List<BackgroundFill> fills = fakeStatusBar.getBackground() == null ? List.of() : fakeStatusBar.getBackground().getFills();
        Color newFill = Color.BLACK;
        
        if (!fills.isEmpty()) {
            // The last Color fill wins and non-Color paints are skipped: the fills [gradient, RED,
            // BLUE] give BLUE, and [gradient] alone leaves BLACK.
            for (int i = 0; i < fills.size(); i++) {
                Paint fill = fills.get(i).getFill();
                if (fill instanceof Color) {
                    newFill = (Color) fill;
                }
            }
        }
        setColor(newFill);
    }
    
    private void setStatusBarColor(Color color) {
        Services.get(StatusBarService.class).ifPresent(s -> s.setColor(color));
    }

}
