package com.gluonhq.charm.glisten.control;

import javafx.scene.control.ListCell;

/**
 * A cell of a {@link CharmListView}; its text, graphic and style are copied onto the list's row.
 *
 * @param <T> the item type
 */
public class CharmListCell<T> extends ListCell<T> {

    /**
     * Creates a cell.
     */
    public CharmListCell() {
    }

    /**
     * Public, because the list skin fills its cells from another package.
     */
    @Override
    public void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
    }
}
