/*
 * Holds the sort keys, filter keys, function name, offset and max settings that shape a data
 * query, and reports changes in sort and filter keys to the listeners registered with addListener.
 * The add methods go through the apply methods, so all key changes share one path: clear the
 * stored list, copy in the new keys, then notify each listener in order. Filter keys are compiled
 * into FilterPattern objects only while no function is set, so setFunction must come before
 * applyFilterKeys for it to have effect. Subclasses share the protected key lists, the listener
 * list and currentIndexProperty, which they update from UI events.
 */
package com.gluonhq.impl.connect.gluoncloud;

import com.gluonhq.connect.gluoncloud.FilterKey;
import com.gluonhq.connect.gluoncloud.OrderConfiguration;
import com.gluonhq.connect.gluoncloud.SortKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class OrderConfigurationImpl implements OrderConfiguration {

    private static final Logger LOG = Logger.getLogger(OrderConfiguration.class.getName());

    // The list of subscribers to changes in sort/filter keys
    protected final List<OrderConfigurationListener> orderConfigurationListeners;

    // When the function is set, no filter patterns are compiled from the filter keys.
    private String function;

    // Data model specific
    private int offset;
    private int max;

    /**
     * Protected so subclasses can rebuild the sort keys in place and notify listeners themselves;
     * the list objects never change, so the views from getSortKeys and getFilterKeys stay live.
     */
    protected final List<SortKey> sortKeys;
    protected final List<FilterKey> filterKeys;

    // Contains the compiled Pattern instances based on the String values of the filterKeys.
    private final List<FilterPattern> filterPatterns;

    // The property that keeps track of the currently visible index in a ListView or TableView
    private final IntegerProperty currentIndexProperty = new SimpleIntegerProperty();

    /**
     * Offset starts at 0 and max at 100000 until a setter overwrites them.
     */
    public OrderConfigurationImpl() {
        this.orderConfigurationListeners = new LinkedList<>();
        this.offset = 0;            // set to 0 by default
        this.max = 100000;          // set to high default value, can be overwritten
        this.sortKeys = new ArrayList<>();
        this.filterKeys = new ArrayList<>();
        this.filterPatterns = new ArrayList<>();
    }

    /**
     * Subclasses write the last seen row or cell index here; callers can observe it to know how
     * far the user has scrolled.
     */
    public IntegerProperty currentIndexProperty() {
        return currentIndexProperty;
    }

    public void addListener(OrderConfigurationListener orderConfigurationListener) {
        orderConfigurationListeners.add(orderConfigurationListener);
    }

    public void removeListener(OrderConfigurationListener orderConfigurationListener) {
        orderConfigurationListeners.remove(orderConfigurationListener);
    }

    @Override
    public String getFunction() {
        return function;
    }

    @Override
    public void setFunction(final String function) {
        this.function = function;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(final int offset) {
        this.offset = offset;
    }

    @Override
    public int getMax() {
        return max;
    }

    @Override
    public void setMax(final int max) {
        this.max = max;
    }

    @Override
    public void addSortKey(final String sortField, final OrderConfiguration.Order order) {
        // Replaces the whole list with one key instead of appending, e.g. keys [name ASCENDING]
        // followed by addSortKey("age", DESCENDING) leave only [age DESCENDING].
        applySortKeys(Collections.singletonList(new SortKey(sortField, order)));
    }

    @Override
    public void removeSortKey(final String sortField) {
        LOG.log(Level.FINE, "Removing sort key " + sortField);
        boolean removed = false;

        // Removes every key with a matching field, duplicates included; listeners are told only if
        // at least one was removed.
        Iterator<SortKey> sortKeyIterator = sortKeys.iterator();
        while (sortKeyIterator.hasNext()) {
            SortKey sortKey = sortKeyIterator.next();

            if (sortKey.getField().equals(sortField)) {
                sortKeyIterator.remove();
                removed = true;
            }
        }

        if (removed) {
            for (OrderConfigurationListener orderConfigurationListener : orderConfigurationListeners) {
                orderConfigurationListener.sortKeysChanged(sortKeys);
            }
        }
    }

    @Override
    public void applySortKeys(List<SortKey> sortKeys) {
        LOG.log(Level.FINE, "Applying sort keys: " + sortKeys);
        this.sortKeys.clear();
        for (SortKey sortKey : sortKeys) {
            this.sortKeys.add(sortKey);
        }

        // notify listeners
        for (OrderConfigurationListener orderConfigurationListener : orderConfigurationListeners) {
            // Listeners receive the internal list itself, which they see change on later updates.
            orderConfigurationListener.sortKeysChanged(this.sortKeys);
        }
    }

    @Override
    public List<SortKey> getSortKeys() {
        return Collections.unmodifiableList(sortKeys);
    }

    @Override
    public void addFilterKey(final String filterField, final String filterValue) {
        // Same replace semantics as addSortKey: any earlier filter keys are dropped.
        applyFilterKeys(Collections.singletonList(new FilterKey(filterField, filterValue)));
    }

    @Override
    public void addFilterKey(final String filterField, List<String> filterValues) {
        applyFilterKeys(Collections.singletonList(new FilterKey(filterField, filterValues)));
    }

    @Override
    public void removeFilterKey(final String filterField) {
        LOG.log(Level.FINE, "Removing filter key " + filterField);
        boolean removed = false;

        Iterator<FilterKey> filterKeyIterator = filterKeys.iterator();
        while (filterKeyIterator.hasNext()) {
            FilterKey filterKey = filterKeyIterator.next();
            if (filterKey.getField().equals(filterField)) {
                filterKeyIterator.remove();
                removed = true;
            }
        }

        // Compiled patterns are dropped by the same field match so they keep mirroring the
        // remaining filter keys.
        Iterator<FilterPattern> filterPatternIterator = filterPatterns.iterator();
        while (filterPatternIterator.hasNext()) {
            FilterPattern filterPattern = filterPatternIterator.next();
            if (filterPattern.getKey().getField().equals(filterField)) {
                filterPatternIterator.remove();
            }
        }

        if (removed) {
            for (OrderConfigurationListener orderConfigurationListener : orderConfigurationListeners) {
                orderConfigurationListener.filterKeysChanged(filterKeys);
            }
        }
    }

    @Override
    public void applyFilterKeys(List<FilterKey> filterKeys) {
        LOG.log(Level.FINE, "Applying filter keys " + filterKeys);

        this.filterKeys.clear();
        // Keys and patterns are cleared together so that every pattern belongs to a key in the
        // current list.
        this.filterPatterns.clear();

        for (FilterKey filterKey : filterKeys) {
            this.filterKeys.add(filterKey);

            // only applicable if function has not been set
            if (function == null) {
                filterPatterns.add(new FilterPattern(filterKey));
            }
        }

        for (OrderConfigurationListener orderConfigurationListener : orderConfigurationListeners) {
            // Unlike applySortKeys, listeners receive the caller's list rather than the internal
            // one.
            orderConfigurationListener.filterKeysChanged(filterKeys);
        }
    }

    @Override
    public List<FilterKey> getFilterKeys() {
        return Collections.unmodifiableList(filterKeys);
    }

    /**
     * Read-only view of the compiled patterns, empty whenever a function was set when the filter
     * keys were applied.
     */
    public List<FilterPattern> getFilterPatterns() {
        return Collections.unmodifiableList(filterPatterns);
    }

    /**
     * Builds the same TableView-driven configuration as OrderConfigurationBuilder.forTableView.
     */
    public static <S> OrderConfiguration forTableView(TableView<S> tableView,
                                                      Function<TableColumn<S, ?>, String> sortKeyFunction) {
        return new TableViewOrderConfiguration<>(tableView, sortKeyFunction);
    }

    public enum Order {
        ASCENDING,
        DESCENDING
    }

}
