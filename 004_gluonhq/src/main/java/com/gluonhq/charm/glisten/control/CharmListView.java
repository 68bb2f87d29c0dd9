package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.CharmListViewSkin;
import com.gluonhq.impl.charm.glisten.control.skin.util.HeadersList;

import java.util.Comparator;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.util.Callback;

/**
 * A list whose items are sorted and grouped under header rows: the headers function gives each
 * item its key, and every key gets a header row before its first item. A floating header shows the
 * section at the top; pulling down at the top runs {@link #getOnPullToRefresh()}.
 *
 * @param <T> the item type
 * @param <K> the header key type
 */
public class CharmListView<T, K extends Comparable> extends Control {

    private final ListProperty<T> items = new SimpleListProperty<>(this, "items");
    private final ObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>> cellFactory =
            new SimpleObjectProperty<>(this, "cellFactory");
    private final ObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>> headerCellFactory =
            new SimpleObjectProperty<>(this, "headerCellFactory");
    private final ObjectProperty<Function<T, K>> headersFunction = new SimpleObjectProperty<>(this, "headersFunction");
    private final ObjectProperty<Comparator<T>> comparator = new SimpleObjectProperty<>(this, "comparator");
    private final ObjectProperty<Comparator<K>> headersComparator = new SimpleObjectProperty<>(this, "headersComparator");
    private final ObjectProperty<Node> placeholder = new SimpleObjectProperty<>(this, "placeholder");
    private final ObjectProperty<T> selectedItem = new SimpleObjectProperty<>(this, "selectedItem");
    private final BooleanProperty floatingHeaderVisible = new SimpleBooleanProperty(this, "floatingHeaderVisible", true);
    private final BooleanProperty refreshIndicatorVisible = new SimpleBooleanProperty(this, "refreshIndicatorVisible");
    private final ObjectProperty<EventHandler<ActionEvent>> onPullToRefresh =
            new SimpleObjectProperty<>(this, "onPullToRefresh");
    private HeadersList<T, K> headersList;

    /**
     * Creates an empty list.
     */
    public CharmListView() {
        getStyleClass().add("charm-list-view");
        // the headers list is rebuilt on next use; invalidation listeners run before the skin's
        InvalidationListener rebuild = o -> headersList = null;
        for (javafx.beans.Observable p : new javafx.beans.Observable[]{this.items, headersFunction, comparator,
                headersComparator}) {
            p.addListener(rebuild);
        }
        this.items.set(FXCollections.observableArrayList());
    }

    public final ListProperty<T> itemsProperty() { return items; }
    public final ObservableList<T> getItems() { return items.get(); }

    public final ObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>> cellFactoryProperty() { return cellFactory; }
    public final Callback<CharmListView<T, K>, CharmListCell<T>> getCellFactory() { return cellFactory.get(); }
    public final void setCellFactory(Callback<CharmListView<T, K>, CharmListCell<T>> value) { cellFactory.set(value); }

    /**
     * @return the factory of the header cells, read through {@link #getHeaderCellFactory()}
     */
    public final ObjectProperty<Callback<CharmListView<T, K>, CharmListCell<T>>> cellHeaderFactoryProperty() { return headerCellFactory; }
    public final Callback<CharmListView<T, K>, CharmListCell<T>> getHeaderCellFactory() { return headerCellFactory.get(); }
    public final void setHeaderCellFactory(Callback<CharmListView<T, K>, CharmListCell<T>> value) { headerCellFactory.set(value); }

    public final ObjectProperty<Function<T, K>> headersFunctionProperty() { return headersFunction; }
    public final Function<T, K> getHeadersFunction() { return headersFunction.get(); }
    public final void setHeadersFunction(Function<T, K> value) { headersFunction.set(value); }

    public final ObjectProperty<Comparator<T>> comparatorProperty() { return comparator; }
    public final void setComparator(Comparator<T> value) { comparator.set(value); }

    public final ObjectProperty<Comparator<K>> headersComparatorProperty() { return headersComparator; }
    public final void setHeadersComparator(Comparator<K> value) { headersComparator.set(value); }

    public final ObjectProperty<Node> placeholderProperty() { return placeholder; }
    public final Node getPlaceholder() { return placeholder.get(); }

    public final ObjectProperty<T> selectedItemProperty() { return selectedItem; }
    public final T getSelectedItem() { return selectedItem.get(); }
    public final void setSelectedItem(T value) { selectedItem.set(value); }

    public final BooleanProperty floatingHeaderVisibleProperty() { return floatingHeaderVisible; }

    public final BooleanProperty refreshIndicatorVisibleProperty() { return refreshIndicatorVisible; }
    public final boolean isRefreshIndicatorVisible() { return refreshIndicatorVisible.get(); }
    public final void setRefreshIndicatorVisible(boolean value) { refreshIndicatorVisible.set(value); }

    public final ObjectProperty<EventHandler<ActionEvent>> onPullToRefreshProperty() { return onPullToRefresh; }
    public final EventHandler<ActionEvent> getOnPullToRefresh() { return onPullToRefresh.get(); }
    public final void setOnPullToRefresh(EventHandler<ActionEvent> value) { onPullToRefresh.set(value); }

    /**
     * The rows shown: the items sorted by header key (headers comparator, else the keys' natural
     * order), then by the comparator, with a header row before each key's first item.
     *
     * @return a {@link HeadersList}
     */
    public ObservableList<T> getHeadersList() {
        if (headersList == null) {
            Function<T, K> f = getHeadersFunction();
            Comparator<T> cmp = comparator.get();
            if (f != null) {
                Comparator<K> kc = headersComparator.get() != null ? headersComparator.get() : (a, b) -> a.compareTo(b);
                Comparator<T> byKey = Comparator.comparing(f, Comparator.nullsLast(kc));
                cmp = cmp == null ? byKey : byKey.thenComparing(cmp);
            }
            headersList = new HeadersList<>(new SortedList<>(getItems(), cmp), f);
        }
        return headersList;
    }

    /**
     * @param item an item
     * @return the header text of the item's section
     */
    public String toString(T item) {
        return String.valueOf(getHeadersFunction() == null ? item : getHeadersFunction().apply(item));
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new CharmListViewSkin<>(this);
    }
}
