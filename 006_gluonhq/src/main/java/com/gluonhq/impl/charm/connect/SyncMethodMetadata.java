package com.gluonhq.impl.charm.connect;

import com.gluonhq.charm.connect.service.SyncMethod;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncMethodMetadata<T> {
    
    /**
     * A key appears only after getFields has been called for that SyncMethod.
     */
    private final Map<SyncMethod, List<Field>> map;

    public SyncMethodMetadata() {
        this.map = new HashMap<>();
    }

    /**
     * Retrieve the list of fields for a certain SyncMethod.
     * If the SyncMethod is not present, it will be initialized in 
     * the map so there will be no null objects.
     * @param value the SyncMethod
     * @return the list of fields
     */
    public List<Field> getFields(SyncMethod value) {
        // Creates the list on first use so callers can add to it directly; merely querying a
        // method therefore leaves an empty entry.
        if (!map.containsKey(value)) {
            map.put(value, new ArrayList<>());
        }
        return map.get(value);
    }

    @Override
    public String toString() {
        return "SyncMethodMetadata{" + "map=" + map + '}';
    }    
}
