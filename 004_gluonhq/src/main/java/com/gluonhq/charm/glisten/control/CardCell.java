package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.CardCellSkin;

import javafx.scene.control.Skin;

/**
 * A card of a {@link CardPane}, as wide as the list. By default it shows the item's text;
 * subclasses override {@link #updateItem(Object, boolean)}.
 *
 * @param <T> the item type
 */
public class CardCell<T> extends CharmListCell<T> {

    /**
     * Creates a card cell.
     */
    public CardCell() {
        getStyleClass().setAll("card-cell");
    }

    @Override
    public void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : item.toString());
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new CardCellSkin<>(this);
    }
}
