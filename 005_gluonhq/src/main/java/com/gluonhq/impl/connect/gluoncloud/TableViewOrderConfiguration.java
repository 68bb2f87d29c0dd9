package com.gluonhq.impl.connect.gluoncloud;

import com.gluonhq.connect.gluoncloud.OrderConfiguration;
import com.gluonhq.connect.gluoncloud.SortKey;

import java.util.function.Function;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

/**
 * A class that updates the current index of the OrderConfiguration by keeping track of the rows of the
 * TableView, and its sort keys from the sort order of the TableView. A sort key function knows how to get a
 * sort key from a given TableColumn if the cell value factory of this table column doesn't represent the sort
 * field. If the sort key is the same as the field, you need not provide a sort key function and simply set the
 * cell value factory.
 */
public class TableViewOrderConfiguration<S> extends OrderConfigurationImpl {

    private static final Logger LOG = Logger.getLogger(TableViewOrderConfiguration.class.getName());
    private Function<TableColumn<S, ?>, String> sortKeyFunction;

    public TableViewOrderConfiguration(TableView<S> tableView,
                                       Function<TableColumn<S, ?>, String> sortKeyFunction) {
        // when a new row is created, add a listener to the indexProperty
        this.sortKeyFunction = sortKeyFunction;
        // Replaces any row factory already on the table; one set afterwards stops index tracking.
        tableView.setRowFactory(p -> new IndexTrackingRow());

        // and whenever the sort order changes, recalculate the sort keys
        InvalidationListener sortPropertiesChangedListener = (Observable o) -> calculateSortKey(tableView.getSortOrder());

        tableView.getSortOrder().addListener(sortPropertiesChangedListener);

        // Also need to add an InvalidationListener for when sort direction changes
        tableView.getColumns().forEach(tableColumn -> {
            tableColumn.sortTypeProperty().addListener(sortPropertiesChangedListener);
        });

        // In case of default sorting we need to calculate the key
        // when setting sort keys for the first time
        calculateSortKey(tableView.getSortOrder());
    }

    private void calculateSortKey(ObservableList<TableColumn<S, ?>> sortOrder) {
        LOG.info("Current Sort order for table view is: " + sortOrder);
        if (sortOrder == null || sortOrder.isEmpty()) {
            // Notifies only on a change from some keys to none, not on repeated empty states.
            if (!sortKeys.isEmpty()) {
                sortKeys.clear();
                for (OrderConfigurationListener orderConfigurationListener : orderConfigurationListeners) {
                    orderConfigurationListener.sortKeysChanged(sortKeys);
                }
            }
        } else {
            // This branch always rebuilds and notifies, even if the keys are unchanged.
            sortKeys.clear();
            for (TableColumn<S, ?> tableColumn : sortOrder) {
                sortKeys.add(new SortKey(getSortField(tableColumn),
                        OrderConfiguration.Order.valueOf(tableColumn.getSortType().name())));
            }
            for (OrderConfigurationListener orderConfigurationListener : orderConfigurationListeners) {
                orderConfigurationListener.sortKeysChanged(sortKeys);
            }
        }
    }

    private String getSortField(TableColumn<S, ?> tableColumn) {
        String sortField;
        Callback cellValueFactory = tableColumn.getCellValueFactory();
        // A PropertyValueFactory's property name is used as the field; otherwise sortKeyFunction
        // is required and must not be null.
        if (cellValueFactory instanceof PropertyValueFactory) {
            sortField = ((PropertyValueFactory) cellValueFactory).getProperty();
        } else {
            sortField = sortKeyFunction.apply(tableColumn);
        }
        return sortField;
    }

    /**
     * Non-static so each row can reach the enclosing currentIndexProperty.
     */
    class IndexTrackingRow extends TableRow<S> {
        IndexTrackingRow() {
            // when the index changes, set currentIndexProperty
            this.indexProperty().addListener(o -> {
                TableViewOrderConfiguration.this.currentIndexProperty().set(indexProperty().get());
            });
        }
    }
}
