package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.AvatarPaneSkin;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.image.Image;
import javafx.util.Callback;

/**
 * A header row of avatars, one per item, above the content built for the selected item. Tapping
 * an avatar selects its item; when collapsible, tapping the selected avatar collapses the pane.
 *
 * @param <T> the item type
 */
public class AvatarPane<T> extends Control {

    private final ListProperty<T> items = new SimpleListProperty<>(this, "items");
    private final ObjectProperty<T> value = new SimpleObjectProperty<>(this, "value");
    private final BooleanProperty expanded = new SimpleBooleanProperty(this, "expanded", true);
    private final BooleanProperty collapsible = new SimpleBooleanProperty(this, "collapsible");
    private final ObjectProperty<Runnable> exitAction = new SimpleObjectProperty<>(this, "exitAction");
    private final ObjectProperty<Callback<T, Node>> contentFactory = new SimpleObjectProperty<>(this, "contentFactory",
            t -> new javafx.scene.control.Label(String.valueOf(t)));
    private final ObjectProperty<Callback<T, Avatar>> avatarFactory = new SimpleObjectProperty<>(this, "avatarFactory",
            t -> new Avatar(20, t instanceof Image ? (Image) t : null));

    /**
     * Creates a pane over the items; the first item is selected.
     *
     * @param items the items
     */
    public AvatarPane(ObservableList<T> items) {
        getStyleClass().add("avatar-pane");
        // the content is built for the value, so a value is chosen as soon as there are items
        this.items.addListener((obs, ov, nv) -> {
            if (getValue() == null && nv != null && !nv.isEmpty()) {
                setValue(nv.get(0));
            }
        });
        this.items.set(items);
    }

    public final ListProperty<T> itemsProperty() { return items; }
    public final ObservableList<T> getItems() { return items.get(); }

    public final ObjectProperty<T> valueProperty() { return value; }
    public final T getValue() { return value.get(); }
    public final void setValue(T v) { value.set(v); }

    public final BooleanProperty expandedProperty() { return expanded; }
    public final boolean isExpanded() { return expanded.get(); }
    public final void setExpanded(boolean v) { expanded.set(v); }

    public final boolean isCollapsible() { return collapsible.get(); }
    public final void setCollapsible(boolean v) { collapsible.set(v); }

    /**
     * @return the action run after the header has slid out
     */
    public final ObjectProperty<Runnable> exitActionProperty() { return exitAction; }
    public final Runnable getExitAction() { return exitAction.get(); }

    public final Callback<T, Node> getContentFactory() { return contentFactory.get(); }
    public final void setContentFactory(Callback<T, Node> v) { contentFactory.set(v); }

    public final Callback<T, Avatar> getAvatarFactory() { return avatarFactory.get(); }
    public final void setAvatarFactory(Callback<T, Avatar> v) { avatarFactory.set(v); }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new AvatarPaneSkin<>(this);
    }
}
