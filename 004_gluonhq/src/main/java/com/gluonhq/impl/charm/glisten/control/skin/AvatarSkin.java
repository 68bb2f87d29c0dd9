/*
 * Renders an Avatar as an image clipped to a circle of the control's radius, with a styled
 * decoration circle drawn over it. The radius drives the clip, the decoration and the control's
 * preferred size through bindings. setupCorrectScaling binds the image view's fit width or fit
 * height to the diameter, choosing by the image's shorter side, so the image covers the circle.
 * For an image still loading in the background, scaling waits until the load progress reaches 1.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.Avatar;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.DoubleBinding;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Circle;

public class AvatarSkin extends SkinBase<Avatar> {
    
    private final Circle clip = new Circle();
    private final Circle decoration = new Circle();
    /**
     * Reports the diameter as its preferred and maximum size in both directions.
     */
    private final ImageView imageView = new ImageView() {
        @Override public double prefWidth(double height) { return getSkinnable().getRadius()*2; }
        @Override public double prefHeight(double width) { return getSkinnable().getRadius()*2; }
        @Override public double maxWidth(double height) { return getSkinnable().getRadius()*2; }
        @Override public double maxHeight(double width) { return getSkinnable().getRadius()*2; }
    };
    
    private final DoubleBinding diameterBinding;

    public AvatarSkin(Avatar control) {
        super(control);
        
        // The control itself is clipped, so the image and the decoration are both cut to the
        // circle.
        control.setClip(clip);
        control.imageProperty().addListener(o -> {
            
            Image image = control.getImage();
            // A background-loading image is not sized until it finishes loading, so scaling is
            // deferred until its progress reaches 1.
            if (image != null && image.isBackgroundLoading() && image.getProgress() < 1) {
                image.progressProperty().addListener(new InvalidationListener() {
                    @Override
                    public void invalidated(Observable observable) {
                        if (image.getProgress() == 1) {
                            // The listener removes itself, so it applies scaling only once per
                            // image.
                            image.progressProperty().removeListener(this);
                            AvatarSkin.this.setupCorrectScaling();
                        }
                    }
                });
            } else {
                setupCorrectScaling();
            }
        });
        
        decoration.getStyleClass().add("decoration");
        
        getChildren().addAll(imageView, decoration);
        
        clip.radiusProperty().bind(control.radiusProperty());
        // Centring at (r, r) makes the circle touch the control's top and left edges.
        clip.centerXProperty().bind(clip.radiusProperty());
        clip.centerYProperty().bind(clip.radiusProperty());
        
        // Shrinks the radius by half the stroke width so the whole stroke stays inside the clip.
        // For example, a radius of 20 and a stroke of 4 give 18, and the stroke then spans 16 to
        // 20.
        decoration.radiusProperty().bind(clip.radiusProperty().subtract(decoration.strokeWidthProperty().divide(2)));
        decoration.centerXProperty().bind(clip.radiusProperty());
        decoration.centerYProperty().bind(clip.radiusProperty());
        
        diameterBinding = clip.radiusProperty().multiply(2);
        
        imageView.setPreserveRatio(true);
        
        control.prefWidthProperty().bind(diameterBinding);
        control.prefHeightProperty().bind(diameterBinding);
        setupCorrectScaling();
    }
    
    @Override
    protected void layoutChildren(final double x, final double y, final double w, final double h) {
        for (Node node : getChildren()) {
            node.resizeRelocate(0, 0, w, h);
        }
    }
    
    @Override 
    protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Maximum equals preferred, so the avatar stays at its diameter.
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    @Override 
    protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }
    
    private void setupCorrectScaling() {
        
        // Both bindings are dropped before the fitting side is chosen again for the new image.
        imageView.fitWidthProperty().unbind();
        imageView.fitHeightProperty().unbind();
        
        Image image = getSkinnable().getImage();
        if (image != null) {
            imageView.setImage(null);
            double imageWidth = image.getWidth();
            double imageHeight = image.getHeight();
            // A portrait image is fitted by width and a landscape or square image by height, so
            // the other side overflows and the clip trims it. For example, a 100 x 200 image at a
            // diameter of 40 becomes 40 x 80.
            if (imageWidth < imageHeight) {
                imageView.fitWidthProperty().bind(diameterBinding);
            } else {
                imageView.fitHeightProperty().bind(diameterBinding);
            }
        }
        imageView.setImage(image);
        getSkinnable().requestLayout();
    }
}
