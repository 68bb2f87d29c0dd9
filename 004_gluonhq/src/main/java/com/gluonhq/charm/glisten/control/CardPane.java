package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.CardPaneSkin;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.util.Callback;

/**
 * A scrolling list of items drawn as cards ({@link CardCell}s), with pull-to-refresh and a
 * placeholder for an empty list.
 *
 * @param <T> the item type
 */
public class CardPane<T> extends Control {

    private final ObservableList<T> items = FXCollections.observableArrayList();
    private final ObjectProperty<Node> placeholder = new SimpleObjectProperty<>(this, "placeholder");
    private final ObjectProperty<EventHandler<ActionEvent>> onPullToRefresh =
            new SimpleObjectProperty<>(this, "onPullToRefresh");
    private final ObjectProperty<Callback<CardPane<T>, CardCell<T>>> cellFactory =
            new SimpleObjectProperty<>(this, "cellFactory", p -> new CardCell<>());

    /**
     * Creates an empty card pane.
     */
    public CardPane() {
        getStyleClass().add("card-pane");
    }

    public final ObservableList<T> getItems() { return items; }

    public final ObjectProperty<Node> placeholderProperty() { return placeholder; }
    public final void setPlaceholder(Node value) { placeholder.set(value); }

    public final ObjectProperty<EventHandler<ActionEvent>> onPullToRefreshProperty() { return onPullToRefresh; }

    /**
     * @return the factory of the cards; never null by default
     */
    public final ObjectProperty<Callback<CardPane<T>, CardCell<T>>> cellFactoryProperty() { return cellFactory; }
    public final Callback<CardPane<T>, CardCell<T>> getCellFactory() { return cellFactory.get(); }
    public final void setCellFactory(Callback<CardPane<T>, CardCell<T>> value) { cellFactory.set(value); }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new CardPaneSkin<>(this);
    }
}
