package com.gluonhq.connect.gluoncloud;

import com.gluonhq.impl.connect.gluoncloud.ListViewOrderConfiguration;
import com.gluonhq.impl.connect.gluoncloud.OrderConfigurationImpl;
import com.gluonhq.impl.connect.gluoncloud.TableViewOrderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * A builder class that makes it easy to create an OrderConfiguration, either from explicit settings or one
 * that changes based on how a TableView or ListView in a JavaFX application changes.
 */

public class OrderConfigurationBuilder {

    /**
     * Copied into the built configuration only when set; build() always passes it on, even when it
     * was never set.
     */
    private String function;
    private int offset;
    private int max;
    private List<SortKey> sortKeys = new ArrayList<>();
    private List<FilterKey> filterKeys = new ArrayList<>();

    /**
     * Protected so instances come from create(); forListView and forTableView are static and
     * ignore any settings made on a builder.
     */
    protected OrderConfigurationBuilder() {
    }

    public static OrderConfigurationBuilder create() {
        return new OrderConfigurationBuilder();
    }

    /**
     * Creates an OrderConfiguration that keeps track of the last visible index of a ListView.
     *
     * @param listView the ListView to use
     * @param <T> the type of the ListView items
     * @return an OrderConfiguration that updates based on the changes in the ListView
     */
    public static <T> OrderConfiguration forListView(ListView<T> listView) {
        return new ListViewOrderConfiguration<>(listView);
    }
    
    /**
     * Creates an OrderConfiguration that takes the sort order of a TableView to dictate the sort keys.
     * 
     * @param tableView the TableView to use
     * @param sortKeyFunction a function that returns the sort key for a given table column if the sort keys are not
     *                        explicitly set in the cell value factory of the table columns
     * @param <S> the type of the TableView items
     * @return an OrderConfiguration that updates based on the changes in the TableView
     */
    public static <S> OrderConfiguration forTableView(TableView<S> tableView,
                                                      Function<TableColumn<S, ?>, String> sortKeyFunction) {
        return new TableViewOrderConfiguration<>(tableView, sortKeyFunction);
    }

    public OrderConfigurationBuilder function(String function) {
        this.function = function;
        return this;
    }

    public OrderConfigurationBuilder max(int max) {
        this.max = max;
        return this;
    }

    public OrderConfigurationBuilder sortKey(String field, OrderConfiguration.Order order) {
        // Keys are kept in call order and duplicates for the same field are not merged.
        sortKeys.add(new SortKey(field, order));
        return this;
    }

    public OrderConfigurationBuilder filterKey(String field, String filterPattern) {
        filterKeys.add(new FilterKey(field, filterPattern));
        return this;
    }

    public OrderConfigurationBuilder filterKey(String field, List<String> filterPatterns) {
        filterKeys.add(new FilterKey(field, filterPatterns));
        return this;
    }

    /**
     * setFunction must run before applyFilterKeys: filter patterns are compiled only while the
     * function is null, so swapping these calls would compile patterns even when a function was
     * configured.
     */
    public OrderConfiguration build() {
        OrderConfiguration orderConfiguration = new OrderConfigurationImpl();
        orderConfiguration.setFunction(function);
        orderConfiguration.setMax(max);
        // applySortKeys copies the entries, so later builder calls do not change a configuration
        // that has already been built.
        orderConfiguration.applySortKeys(sortKeys);
        orderConfiguration.applyFilterKeys(filterKeys);
        return orderConfiguration;
    }
}
