/*
 * Shows a CardPane as a CharmListView whose cells each wrap one CardCell made by the pane's cell
 * factory. The list's items, pull-to-refresh handler and placeholder follow the pane's own. The
 * skin waits for the outer list's skin and then the inner ListView's skin before it can find the
 * VirtualFlow. It uses that flow to rebuild the cells when the pane's cell factory changes.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.CardCell;
import com.gluonhq.charm.glisten.control.CardPane;
import com.gluonhq.charm.glisten.control.CharmListCell;
import com.gluonhq.charm.glisten.control.CharmListView;
import com.gluonhq.impl.charm.glisten.control.skin.util.ReflectionUtils;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.scene.control.ListView;
import javafx.scene.control.SkinBase;
import javafx.scene.control.skin.VirtualFlow;

public class CardPaneSkin<T> extends SkinBase<CardPane<T>> {

    private CharmListView<T, ?> listView;

    /**
     * Stays null until both the outer and the inner list have a skin; the cell-factory listener
     * passes it on as it is.
     */
    private VirtualFlow flow;

    public CardPaneSkin(CardPane<T> control) {
        super(control);
        listView = new CharmListView<>();
        listView.setCellFactory(param -> new OuterCell<>());
        listView.onPullToRefreshProperty().bind(control.onPullToRefreshProperty());
        // Content binding keeps the list's items matching the control's item list as that list
        // changes.
        Bindings.bindContent(listView.itemsProperty(), control.getItems());

        listView.placeholderProperty().bind(control.placeholderProperty());
        getChildren().add(listView);

        // Removes itself once the outer skin exists, so the inner lookup and its listener are set
        // up just once.
        InvalidationListener skinListener = new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                if (listView.getSkin() != null) {
                    listView.skinProperty().removeListener(this);
                    // Takes the first node matching the list-view style class as the inner list,
                    // whose skin holds the virtual flow.
                    ListView innerListView = (ListView) listView.lookup(".list-view");
                    InvalidationListener innerListSkinListener = new InvalidationListener() {
                        @Override
                        public void invalidated(Observable observable) {
                            if (innerListView.getSkin() != null) {
                                innerListView.skinProperty().removeListener(this);
                                flow = (VirtualFlow) innerListView.lookup(".virtual-flow");
                            }
                        }
                    };
                    innerListView.skinProperty().addListener(innerListSkinListener);
                }
            }
        };
        listView.skinProperty().addListener(skinListener);

        // Each outer cell calls the factory only in its constructor, so existing cells keep card
        // cells from the old factory until they are recreated.
        control.cellFactoryProperty().addListener((observable, oldValue, newValue) -> {
            ReflectionUtils.recreateCells(flow);
            control.requestLayout();
        });
    }

    /**
     * Adapts a CardCell to the list's cell protocol by showing it as the graphic and forwarding
     * item updates.
     */
    private class OuterCell<T> extends CharmListCell<T> {

        CardCell<T> cardCell;

        public OuterCell() {
            getStyleClass().add("outer-cell");
            // getSkinnable belongs to the enclosing skin; the cast is needed because this class's
            // own T shadows the skin's.
            CardPane<T> cardPane = (CardPane<T>) getSkinnable();
            // One card cell per outer cell, reused for every item that cell displays.
            cardCell = cardPane.getCellFactory().call(cardPane);
            setGraphic(cardCell);
            setText(null);
        }

        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            cardCell.updateItem(item, empty);
        }
    }
}
