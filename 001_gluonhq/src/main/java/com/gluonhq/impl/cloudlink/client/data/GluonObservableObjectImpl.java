package com.gluonhq.impl.connect.gluoncloud;

import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.gluoncloud.GluonClient;
import com.gluonhq.connect.gluoncloud.SyncFlag;
import com.gluonhq.impl.connect.gluoncloud.metadata.ConnectMetadata;

import java.util.Arrays;

public class GluonObservableObjectImpl<T> extends GluonObservableObject<T> implements GluonObservableImpl<T> {

    private final GluonClient gluonClient;
    private final String identifier;
    private final ConnectMetadata<T> metadata;

    private final boolean readThrough;
    private final boolean writeThrough;

    private ObjectDataSkel<T> localDataSkel;

    public GluonObservableObjectImpl(GluonClient gluonClient, String identifier, ConnectMetadata<T> metadata, SyncFlag... syncFlags) {
        this.gluonClient = gluonClient;
        this.identifier = identifier;
        this.metadata = metadata;

        this.readThrough = syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.OBJECT_READ_THROUGH);
        this.writeThrough = syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.OBJECT_WRITE_THROUGH);
        // The skel exists only when one of the object flags is set. Otherwise getLocalDataSkel
        // returns null.
        if (this.readThrough || this.writeThrough) {
            localDataSkel = new ObjectDataSkel<>();
        }
    }

    public boolean isReadThrough() {
        return readThrough;
    }

    public boolean isWriteThrough() {
        return writeThrough;
    }

    /**
     * The old value is untracked before it is replaced, and the new one is tracked afterwards.
     * Null values are never tracked, which is why untracking is skipped when the previous value is
     * null.
     */
    @Override
    public void set(T newValue) {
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
        if (isWriteThrough() && newValue != null) {
            localDataSkel.track(this);
        }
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
    public ConnectMetadata<T> getMetadata() {
        return metadata;
    }

    public ObjectDataSkel<T> getLocalDataSkel() {
        return localDataSkel;
    }
}
