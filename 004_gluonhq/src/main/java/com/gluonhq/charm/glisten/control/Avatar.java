package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.AvatarSkin;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.image.Image;

/**
 * A round picture: the image is scaled to cover a circle of the given radius and cropped to it.
 */
public class Avatar extends Control {

    private final ObjectProperty<Image> image = new SimpleObjectProperty<>(this, "image");
    private final DoubleProperty radius = new SimpleDoubleProperty(this, "radius", 20);

    /**
     * Creates an avatar of radius 20 with no image.
     */
    public Avatar() {
        getStyleClass().add("avatar");
    }

    /**
     * Creates an avatar.
     *
     * @param radius the radius
     * @param image the image
     */
    public Avatar(double radius, Image image) {
        this();
        this.radius.set(radius);
        setImage(image);
    }

    public final ObjectProperty<Image> imageProperty() { return image; }
    public final Image getImage() { return image.get(); }
    public final void setImage(Image value) { image.set(value); }

    public final DoubleProperty radiusProperty() { return radius; }
    public final double getRadius() { return radius.get(); }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new AvatarSkin(this);
    }
}
