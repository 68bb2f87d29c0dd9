package com.gluonhq.impl.connect.gluoncloud;

import com.gluonhq.connect.gluoncloud.FilterKey;
import com.gluonhq.connect.gluoncloud.SortKey;

import java.util.List;

/**
 * Any class that is interested in knowing when the sort and filter keys change in an OrderConfiguration class needs to
 * implement this interface.
 */
public interface OrderConfigurationListener {

    /**
     * Message received when the sort keys have changed in the OrderConfiguration. This interface instance needs to
     * have been registered with addListener in order for this to work.
     *
     * @param sortKeys the modified list of sort keys of the OrderConfiguration
     */
    public void sortKeysChanged(List<SortKey> sortKeys);

    /**
     * Message received when the filter keys have changed in the OrderConfiguration. This interface instance needs to
     * have been registered with addListener in order for this to work.
     *
     * @param filterKeys the modified list of filter keys of the OrderConfiguration
     */
    public void filterKeysChanged(List<FilterKey> filterKeys);
}
