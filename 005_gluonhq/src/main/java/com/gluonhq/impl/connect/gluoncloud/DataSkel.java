/*
 * Holds one stored element: its uid, its serialized payload, the deserialized object, and flags
 * marking it for addition, update or removal. track copies each observable field's current value
 * of the object into the proxy map and attaches a listener per field key. The listener comes from
 * the subclass via createChangeListener and is cached by key, so untrack can later detach that
 * same instance. Equality and hash use only the uid and the exact runtime class.
 */
package com.gluonhq.impl.connect.gluoncloud;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public abstract class DataSkel<T, C extends GluonObservableImpl<T>> {

    /**
     * These key names are shared with the list reader and batch processor as the JSON field names
     * of each stored entry.
     */
    public static final String PROTOCOL_KEY_UID = "uid";
    public static final String PROTOCOL_KEY_PAYLOAD = "payload";

    private String uid;
    private boolean remoteSynced;
    private boolean localSynced;
    
    /**
     * Maps each observable field key to its last known value. track and untrack both clear it.
     */
    protected Map<String, Object> proxy = new HashMap<>();
    private T object;
    private String payload;
    
    private boolean markedForAddition = false;
    private boolean markedForUpdate = false;
    private boolean markedForRemoval = false;
    
    /**
     * Created lazily on the first track, so an element that is never tracked allocates no map.
     */
    private Map<String, ChangeListener> registeredChangeListeners;

    private Operation operation;
    
    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public enum Operation {
        ADD, REMOVE
    }
    
    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public boolean isMarkedForAddition() {
        return markedForAddition;
    }

    public void setMarkedForAddition(boolean markedForAddition) {
        this.markedForAddition = markedForAddition;
    }

    public boolean isMarkedForUpdate() {
        return markedForUpdate;
    }

    public void setMarkedForUpdate(boolean markedForUpdate) {
        this.markedForUpdate = markedForUpdate;
    }

    public boolean isMarkedForRemoval() {
        return markedForRemoval;
    }

    public void setMarkedForRemoval(boolean markedForRemoval) {
        this.markedForRemoval = markedForRemoval;
    }
    
    /**
     * Lets listeners or subclasses refresh the cached value for a field key.
     */
    public void setProxyValue(String key, Object value) {
        proxy.put(key, value);
    }
    
    /**
     * The observable's metadata decides which fields of the object are observed. Calling track
     * again reuses the listener already cached for each key rather than creating a new one.
     */
    @SuppressWarnings("unchecked")
    public void track(C observable) {
        proxy.clear();
        Map<String, ObservableValue> observableFields = observable.getMetadata().getObservables(object);
        for (Map.Entry<String, ObservableValue> entry : observableFields.entrySet()) {
            proxy.put(entry.getKey(), entry.getValue().getValue());
            entry.getValue().addListener(getChangeListener(entry.getKey(), observable));
        }
    }
    
    /**
     * Only listeners still cached for a key are removed, and each is dropped from the cache.
     * Calling untrack without a prior track does nothing to the fields.
     */
    @SuppressWarnings("unchecked")
    public void untrack(C observable) {
        proxy.clear();
        Map<String, ObservableValue> observableFields = observable.getMetadata().getObservables(object);
        for (Map.Entry<String, ObservableValue> entry : observableFields.entrySet()) {
            ChangeListener changeListener = removeChangeListener(entry.getKey());
            if (changeListener != null) {
                entry.getValue().removeListener(changeListener);
            }
        }
    }
    
    /**
     * Subclasses decide what a field change does. The result is called once per key and then
     * cached.
     */
    public abstract ChangeListener createChangeListener(String key, C observable);

    private ChangeListener getChangeListener(String key, C observable) {
        if (registeredChangeListeners == null) {
            registeredChangeListeners = new HashMap<>();
        }
        if (! registeredChangeListeners.containsKey(key)) {
            registeredChangeListeners.put(key, createChangeListener(key, observable));
        }
        return registeredChangeListeners.get(key);
    }
    
    /**
     * Returns null when track never ran or the key has no cached listener.
     */
    private ChangeListener removeChangeListener(String key) {
        if (registeredChangeListeners != null) {
            return registeredChangeListeners.remove(key);
        }
        return null;
    }
    
    @Override
    public String toString() {
        return super.toString() + " with uid = " + uid + " and object = " + object;
    }

    /**
     * Hashes only the uid, which matches equals, so two skels for the same uid collide in sets and
     * maps even when their objects differ.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + Objects.hashCode(this.uid);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // A strict class match means instances of different subclasses are never equal, even with
        // the same uid.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DataSkel<?, ?> other = (DataSkel<?, ?>) obj;
        if (!Objects.equals(this.uid, other.uid)) {
            return false;
        }
        return true;
    }

}
