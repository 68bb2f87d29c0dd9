package com.gluonhq.connect.gluoncloud;

import java.util.List;

/**
 * A class that defines how objects retrieved by the Gluon Cloud Data Model Service should be sorted and filtered.
 */
public interface OrderConfiguration {

     /**
     * Enumeration that defines whether a key should be sorted ascending or descending
     * 
     */
    public enum Order {ASCENDING, DESCENDING};

    /**
     * Retrieve the function name to be used for custom database access
     *
     * @return the function name
     */
    String getFunction();

    /**
     * Set a function name for custom database access. If the function name is set, no filter patterns are
     * compiled from the filter keys.
     *
     * @param function the function name
     */
    void setFunction(String function);

    /**
     * Retrieves the number of data elements to retrieve. If not set, the (high) default value of 100.000 is used.
     *
     * @return the number of data elements to retrieve
     */
    int getMax();

    /**
     * Set the number of data elements to retrieve. If not set, the (high) default value of 100.000 is used.
     *
     * @param max the number of data elements to retrieve
     */
    void setMax(int max);

    /**
     * Add a sort key
     *
     * @param field the sort field for which a sort order needs to be known
     * @param order the sort direction
     */
    void addSortKey(final String field, final Order order);

    /**
     * Remove a previously set sort key. If the key has been set, the sortKeysChanged method in
     * OrderConfigurationListener will be called.
     *
     * @param field the field for which the sort order needs to be removed
     */
    void removeSortKey(final String field);

    /**
     * Apply the given sort keys. This method will replace the sort keys if they were previously set.
     *
     * @param sortKeys the sort keys to apply
     */
    void applySortKeys(List<SortKey> sortKeys);

    /**
     * Get the currently set list of sort keys. This list can not be altered.
     *
     * @return the unmodifiable list of currently set sort keys
     */
    List<SortKey> getSortKeys();

    /**
     * Add a filter key
     *
     * @param field the field for which the value needs to match the filter pattern
     * @param filterPattern the regular expression to apply on the value
     */
    void addFilterKey(final String field, final String filterPattern);

    /**
     * Add a filter key with multiple values
     *
     * @param field the field for which one or more values needs to match the filter patterns
     * @param filterPatterns a list of regular expressions of which at least one should match the value
     */
    void addFilterKey(final String field, final List<String> filterPatterns);

    /**
     * Remove a previously set filter key. If the key has been set, the filterKeysChanged method in
     * OrderConfigurationListener will be called.
     *
     * @param field the field for which the previously set filter needs to be removed
     */
    void removeFilterKey(final String field);

    /**
     * Apply the given filter keys. This method will replace the filter keys if they were previously set.
     *
     * @param filterKeys the filter keys to apply
     */
    void applyFilterKeys(List<FilterKey> filterKeys);

    /**
     * Get the currently set list of filter keys. This list can not be altered.
     *
     * @return the unmodifiable list of currently set filter keys
     */
    List<FilterKey> getFilterKeys();
}
