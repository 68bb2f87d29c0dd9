package com.gluonhq.impl.connect.gluoncloud;

import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.gluoncloud.GluonClient;
import com.gluonhq.connect.gluoncloud.SyncFlag;
import com.gluonhq.impl.connect.gluoncloud.metadata.ConnectMetadata;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Observable list that keeps one ListDataSkel per element. The skel carries the element's uid and
 * its add/remove marks, and changes are tracked or pushed according to the sync flags.
 */
public class GluonObservableListImpl<E> extends GluonObservableList<E> implements GluonObservableImpl<E> {

    private static final Logger LOG = Logger.getLogger(GluonObservableListImpl.class.getName());

    /**
     * Keyed by element equality, so equal elements share one skel. An element removed locally
     * keeps its entry here, marked for removal, but it leaves localDataSkelsByUid.
     */
    private Map<E, ListDataSkel<E>> localDataSkels = new LinkedHashMap<>();
    private Map<String, ListDataSkel<E>> localDataSkelsByUid = new LinkedHashMap<>();

    private final GluonClient gluonClient;
    private final String identifier;
    private final ConnectMetadata<E> metadata;

    private final boolean objectReadThrough;
    private final boolean listReadThrough;
    private final boolean objectWriteThrough;
    private final boolean listWriteThrough;

    public GluonObservableListImpl(GluonClient gluonClient, String identifier, ConnectMetadata<E> metadata, SyncFlag... syncFlags) {
        this.gluonClient = gluonClient;
        this.identifier = identifier;
        this.metadata = metadata;

        // A null flags array means no flag is set.
        this.objectReadThrough = syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.OBJECT_READ_THROUGH);
        this.listReadThrough = syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.LIST_READ_THROUGH);
        this.objectWriteThrough = syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.OBJECT_WRITE_THROUGH);
        this.listWriteThrough = syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.LIST_WRITE_THROUGH);
    }

    @Override
    public GluonClient getGluonClient() {
        return gluonClient;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public ConnectMetadata<E> getMetadata() {
        return metadata;
    }

    @Override
    protected void doAdd(int index, E element) {
        // The list is changed first, then the skel bookkeeping runs.
        super.doAdd(index, element);
        addElement(element);
    }

    @Override
    protected E doRemove(int index) {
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
        return localDataSkels.values();
    }

    public boolean containsDataSkel(ListDataSkel<E> dataSkel) {
        return localDataSkelsByUid.containsKey(dataSkel.getUid());
    }

    public DataSkel<E, GluonObservableListImpl<E>> getDataSkelByUid(String uid) {
        return localDataSkelsByUid.get(uid);
    }

    /**
     * Entries that come from the remote side keep their existing uid. The maps are filled before
     * super.add, so if that call reaches doAdd, addElement finds the element and neither creates a
     * uid nor pushes.
     */
    public void addLocalDataSkel(ListDataSkel<E> dataSkel) {
        LOG.log(Level.FINE, "Adding DataSkel from Remote {0}.", dataSkel);
        localDataSkels.put(dataSkel.getObject(), dataSkel);
        localDataSkelsByUid.put(dataSkel.getUid(), dataSkel);
        super.add(dataSkel.getObject());
        if (isObjectWriteThrough()) {
            dataSkel.track(this);
        }
    }

    /**
     * Removes every entry equal to dataSkel. The iterator's own remove avoids a
     * ConcurrentModificationException while looping.
     */
    public void removeLocalDataSkel(ListDataSkel<E> dataSkel) {
        Iterator<Map.Entry<E, ListDataSkel<E>>> localDataSkelIter = localDataSkels.entrySet().iterator();
        while (localDataSkelIter.hasNext()) {
            final DataSkel<E, GluonObservableListImpl<E>> localDataSkel = localDataSkelIter.next().getValue();

            if (localDataSkel.equals(dataSkel)) {
                localDataSkelIter.remove();
                localDataSkelsByUid.remove(localDataSkel.getUid());
                super.remove(localDataSkel.getObject());
                if (isObjectWriteThrough()) {
                    localDataSkel.untrack(this);
                }
            }
        }
    }

    private void addElement(E element) {
        // An element already present (by equals) gets no second skel and triggers no push.
        if (!localDataSkels.containsKey(element)) {
            final ListDataSkel<E> dataSkel = new ListDataSkel<>();
            // Elements added locally get a fresh random uid.
            dataSkel.setUid(UUID.randomUUID().toString());
            dataSkel.setObject(element);

            LOG.log(Level.FINE, "Adding DataSkel from Local {0}.", dataSkel);
            localDataSkels.put(element, dataSkel);
            localDataSkelsByUid.put(dataSkel.getUid(), dataSkel);
            if (isObjectWriteThrough()) {
                dataSkel.track(this);
            }

            dataSkel.setMarkedForAddition(true);
            if (isListWriteThrough()) {
                gluonClient.push(this, false);
            }
        } else {
            LOG.log(Level.FINE, "LocalList already contains element {0}, don't add it.", element);
        }
    }

    /**
     * The skel is only flagged here and stays in localDataSkels, so it can still be reached
     * through getLocalDataSkels.
     */
    private void removeElement(E element) {
        final DataSkel<E, GluonObservableListImpl<E>> dataSkel = localDataSkels.get(element);
        if (dataSkel != null) {
            dataSkel.setMarkedForRemoval(true);
            localDataSkelsByUid.remove(dataSkel.getUid());

            if (isObjectWriteThrough()) {
                dataSkel.untrack(this);
            }
            if (isListWriteThrough()) {
                gluonClient.push(this, false);
            }

        } else {
            LOG.log(Level.INFO, "Element {0} should be removed, but we can't find it on LocalList.", element);
        }
    }

}
