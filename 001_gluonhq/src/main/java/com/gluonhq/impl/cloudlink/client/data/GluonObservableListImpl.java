package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.DataClient;
import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.cloudlink.client.data.SyncFlag;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadata;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadataString;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;

public class GluonObservableListImpl<E> extends GluonObservableList<E> implements GluonObservableImpl<E> {

    private static final Logger LOG = Logger.getLogger(GluonObservableListImpl.class.getName());

    /**
     * Keyed by element equality, so equal elements share one skel. An element removed locally
     * moves, marked for removal, to markedForRemoval until it is pushed.
     */
    private Map<E, ListDataSkel<E>> localDataSkels = new LinkedHashMap<>();
    /**
     * Second index over the same skels, by uid; every add and remove path updates it together with
     * localDataSkels.
     */
    private Map<String, ListDataSkel<E>> localDataSkelsByUid = new LinkedHashMap<>();
    /**
     * Skels wait here after a local removal; nothing in this class empties it.
     */
    private final Collection<ListDataSkel<E>> markedForRemoval = new LinkedHashSet<>();

    private final DataClient dataClient;
    private final String identifier;
    private final ConnectMetadata<E> metadata;

    private final boolean objectReadThrough;
    private final boolean listReadThrough;
    /**
     * Object write-through makes skels track their element's fields; list write-through pushes the
     * whole list after each local add or remove.
     */
    private final boolean objectWriteThrough;
    private final boolean listWriteThrough;

    public GluonObservableListImpl(DataClient dataClient, String identifier, ConnectMetadata<E> metadata, SyncFlag... syncFlags) {
        this.dataClient = dataClient;
        this.identifier = identifier;
        this.metadata = metadata;

        // A null flags array means no flag is set. Locally there are no events to read through.
        this.objectReadThrough = dataClient.getOperationMode() != OperationMode.LOCAL_ONLY && syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.OBJECT_READ_THROUGH);
        this.listReadThrough = syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.LIST_READ_THROUGH);
        this.objectWriteThrough = syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.OBJECT_WRITE_THROUGH);
        this.listWriteThrough = syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.LIST_WRITE_THROUGH);
    }

    public DataClient getDataClient() {
        return dataClient;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public ConnectMetadata<E> getMetadata() {
        return metadata;
    }

    @Override
    protected void doAdd(int index, E element) {
        // The list changes before the bookkeeping, so a push started from addElement already sees
        // the new element.
        super.doAdd(index, element);
        addElement(element);
    }

    @Override
    protected E doRemove(int index) {
        // The element leaves the list first, so removeElement's contains check sees only equal
        // copies that remain.
        E removed = super.doRemove(index);
        removeElement(removed);
        return removed;
    }

    public boolean isObjectReadThrough() {
        return objectReadThrough;
    }

    public boolean isListReadThrough() {
        return listReadThrough;
    }

    public boolean isObjectWriteThrough() {
        return objectWriteThrough;
    }

    public boolean isListWriteThrough() {
        return listWriteThrough;
    }

    public Collection<ListDataSkel<E>> getLocalDataSkels() {
        // Live view in insertion order; skels marked for removal are no longer in it.
        return localDataSkels.values();
    }

    public boolean containsDataSkel(ListDataSkel<E> dataSkel) {
        // Matched by uid, not by skel or element equality.
        return localDataSkelsByUid.containsKey(dataSkel.getUid());
    }

    public ListDataSkel<E> getDataSkelByUid(String uid) {
        return localDataSkelsByUid.get(uid);
    }

    public Collection<ListDataSkel<E>> getMarkedForRemoval() {
        return markedForRemoval;
    }

    /**
     * Reads the payload into the existing item in place. The proxy values are set first, so the
     * change is not sent back. A String cannot change in place, so the new value replaces it in
     * the list.
     */
    public void updateLocalDataSkel(ListDataSkel<E> dataSkel, String payload) {
        dataSkel.setPayload(payload);
        // Fields are applied one key at a time, so fields missing from the payload keep their
        // current values.
        final JsonObject json = Json.createReader(new StringReader(payload)).readObject();
        for (String key : json.keySet()) {
            dataSkel.setProxyValue(key, metadata.deserializeField(key, json));
            metadata.addToObject(key, json, dataSkel.getObject());
        }
        if (metadata instanceof ConnectMetadataString) {
            final E value = metadata.deserialize(json);
            // For example, updating the String "a" to "b" re-keys the skel from "a" to "b",
            // replaces the first slot equal to "a" with "b", and points the skel at "b".
            localDataSkels.put(value, localDataSkels.remove(dataSkel.getObject()));
            super.set(indexOf(dataSkel.getObject()), value);
            dataSkel.setObject(value);
        }
    }

    public void addLocalDataSkel(ListDataSkel<E> dataSkel) {
        LOG.log(Level.FINE, "Adding DataSkel from Remote {0}.", dataSkel);
        // The skel is registered in both maps before its element joins the list.
        localDataSkels.put(dataSkel.getObject(), dataSkel);
        localDataSkelsByUid.put(dataSkel.getUid(), dataSkel);
        super.add(dataSkel.getObject());
        if (isObjectWriteThrough()) {
            dataSkel.track(this);
        }
    }

    public void removeLocalDataSkel(ListDataSkel<E> dataSkel) {
        // An iterator allows removal during the scan, and the loop does not stop at the first hit,
        // so every entry whose skel equals the argument is dropped.
        Iterator<Map.Entry<E, ListDataSkel<E>>> localDataSkelIter = localDataSkels.entrySet().iterator();
        while (localDataSkelIter.hasNext()) {
            final DataSkel<E, GluonObservableListImpl<E>> localDataSkel = localDataSkelIter.next().getValue();

            if (localDataSkel.equals(dataSkel)) {
                localDataSkelIter.remove();
                localDataSkelsByUid.remove(localDataSkel.getUid());
                // Removes only the first element equal to the skel's object.
                super.remove(localDataSkel.getObject());
                if (isObjectWriteThrough()) {
                    localDataSkel.untrack(this);
                }
            }
        }
    }

    private void addElement(E element) {
        // An equal element already present gets no new skel and is not marked or pushed again,
        // although super.doAdd has still put the copy in the list.
        if (!localDataSkels.containsKey(element)) {
            final ListDataSkel<E> dataSkel = new ListDataSkel<>();
            // Locally created items get a random UUID; remote skels arrive with their own uid.
            dataSkel.setUid(UUID.randomUUID().toString());
            dataSkel.setObject(element);
            dataSkel.setOperationMode(dataClient.getOperationMode());

            LOG.log(Level.FINE, "Adding DataSkel from Local {0}.", dataSkel);
            localDataSkels.put(element, dataSkel);
            localDataSkelsByUid.put(dataSkel.getUid(), dataSkel);
            if (isObjectWriteThrough()) {
                dataSkel.track(this);
            }

            dataSkel.setMarkedForAddition(true);
            // Without list write-through, the marked skel waits for a later push.
            if (isListWriteThrough()) {
                dataClient.push(this, false);
            }
        } else {
            LOG.log(Level.FINE, "LocalList already contains element {0}, don't add it.", element);
        }
    }

    /**
     * The skel is flagged and moved to markedForRemoval, where the next push finds it. While an
     * equal element stays in the list, the shared skel stays too.
     */
    private void removeElement(E element) {
        // For example, in ["x","x"] removing one "x" leaves contains true, so the shared skel
        // stays and nothing is marked.
        if (contains(element)) {
            return;
        }
        final ListDataSkel<E> dataSkel = localDataSkels.remove(element);
        if (dataSkel != null) {
            dataSkel.setMarkedForRemoval(true);
            markedForRemoval.add(dataSkel);
            localDataSkelsByUid.remove(dataSkel.getUid());

            if (isObjectWriteThrough()) {
                dataSkel.untrack(this);
            }
            if (isListWriteThrough()) {
                dataClient.push(this, false);
            }

        } else {
            LOG.log(Level.INFO, "Element {0} should be removed, but we can't find it on LocalList.", element);
        }
    }

}
