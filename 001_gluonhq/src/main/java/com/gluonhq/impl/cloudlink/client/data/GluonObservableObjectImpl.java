/*
 * Observable list that pairs each element with a ListDataSkel, indexed both by the element and by
 * its uid, so sync code can reach local items from either side. Local edits arrive through doAdd
 * and doRemove, which create or retire skels and, with list write-through, push the list at once.
 * The public LocalDataSkel methods apply remote changes: they register or drop the skel in both
 * maps and change the list through the superclass methods. Removed skels are kept in
 * markedForRemoval until a push reads them.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.DataClient;
import com.gluonhq.cloudlink.client.data.SyncFlag;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadata;

import java.util.Arrays;

/**
 * Observable object of the cloud data client. With an OBJECT flag it keeps an ObjectDataSkel that
 * tracks the value's fields.
 */
public class GluonObservableObjectImpl<T> extends GluonObservableObject<T> implements GluonObservableImpl<T> {

    private final DataClient dataClient;
    private final String identifier;
    private final ConnectMetadata<T> metadata;

    private final boolean readThrough;
    private final boolean writeThrough;

    /**
     * Null when neither flag is given, so callers of getLocalDataSkel must allow for that.
     */
    private ObjectDataSkel<T> localDataSkel;

    public GluonObservableObjectImpl(DataClient dataClient, String identifier, ConnectMetadata<T> metadata, SyncFlag... syncFlags) {
        this.dataClient = dataClient;
        this.identifier = identifier;
        this.metadata = metadata;

        this.readThrough = syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.OBJECT_READ_THROUGH);
        this.writeThrough = syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.OBJECT_WRITE_THROUGH);
        // The operation mode is copied into the skel once, here.
        if (this.readThrough || this.writeThrough) {
            localDataSkel = new ObjectDataSkel<>();
            localDataSkel.setOperationMode(dataClient.getOperationMode());
        }
    }

    public boolean isReadThrough() {
        return readThrough;
    }

    public boolean isWriteThrough() {
        return writeThrough;
    }

    @Override
    public void set(T newValue) {
        // Untracking runs before the skel's object is replaced, while it still refers to the
        // previous value.
        if (isWriteThrough()) {
            final T previousValue = get();
            if (previousValue != null) {
                localDataSkel.untrack(this);
            }
        }
        super.set(newValue);
        if (localDataSkel != null) {
            localDataSkel.setObject(newValue);
        }
        // A null value is never tracked; tracking resumes on the next non-null set.
        if (isWriteThrough() && newValue != null) {
            localDataSkel.track(this);
        }
    }

    public DataClient getDataClient() {
        return dataClient;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public ConnectMetadata<T> getMetadata() {
        return metadata;
    }

    public ObjectDataSkel<T> getLocalDataSkel() {
        return localDataSkel;
    }
}
