/*
 * Creates readers, writers and removers that link observable objects and lists to a data store,
 * and pushes pending list and object changes through them. The constructor fixes the operation
 * mode once, forcing LOCAL_ONLY when the CloudLink configuration file is missing. Every reader and
 * writer it creates gets that mode, the user client and the SSE processor, which is null unless a
 * cloud mode was requested. Pushing a list walks the list's local data skels and then its separate
 * removal set. Each marked change goes either into one batch processor in LOCAL_ONLY or into one
 * cloud writer call per item, and its marks are then cleared.
 */
package com.gluonhq.cloudlink.client.data;

import com.gluonhq.cloudlink.client.user.UserClient;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.DataProvider;
import com.gluonhq.connect.provider.ListDataReader;
import com.gluonhq.connect.provider.ObjectDataReader;
import com.gluonhq.connect.provider.ObjectDataRemover;
import com.gluonhq.connect.provider.ObjectDataWriter;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.data.BatchListObjectDataProcessor;
import com.gluonhq.impl.cloudlink.client.data.GluonCloudListDataReaderImpl;
import com.gluonhq.impl.cloudlink.client.data.GluonCloudObjectDataReaderImpl;
import com.gluonhq.impl.cloudlink.client.data.GluonCloudObjectDataWriterImpl;
import com.gluonhq.impl.cloudlink.client.data.GluonObservableListImpl;
import com.gluonhq.impl.cloudlink.client.data.GluonObservableObjectImpl;
import com.gluonhq.impl.cloudlink.client.data.IncomingSseProcessor;
import com.gluonhq.impl.cloudlink.client.data.ListDataSkel;
import com.gluonhq.impl.cloudlink.client.data.metadata.SerializationUtils;

import java.util.Iterator;

public class DataClient {
    private final CloudLinkConfiguration cloudLinkConfiguration;

    private final UserClient userClient;
    /**
     * Source of server-sent updates. It is null when the constructor gets a mode other than
     * CLOUD_ONLY or CLOUD_FIRST, and every call on it in this class sits behind a cloud-mode
     * check.
     */
    private final IncomingSseProcessor incomingSseProcessor;
    private final OperationMode operationMode;

    /**
     * Package-private; DataClientBuilder.build() creates instances through it.
     */
    DataClient(UserClient userClient, OperationMode operationMode) {
        this.cloudLinkConfiguration = CloudLinkConfiguration.get();
        this.userClient = userClient;
        // A missing configuration file overrides the requested mode: a builder asking for
        // CLOUD_FIRST still gets LOCAL_ONLY here.
        this.operationMode = cloudLinkConfiguration.isConfigFileMissing() ? OperationMode.LOCAL_ONLY : operationMode;

        // The switch tests the mode argument as passed in. CLOUD_ONLY and CLOUD_FIRST get the
        // processor through getInstance with this configuration, and any other mode leaves it
        // null.
        switch (operationMode) {
            case CLOUD_ONLY:
            case CLOUD_FIRST:
                incomingSseProcessor = IncomingSseProcessor.getInstance(this.cloudLinkConfiguration);
                break;
            default:
                incomingSseProcessor = null;
                break;
        }
    }

    public OperationMode getOperationMode() {
        return operationMode;
    }

    /**
     * Each call wraps a new observable object that carries the class metadata, fetched or created
     * by SerializationUtils, and the given sync flags. The reader also gets this client's mode,
     * SSE processor and user client.
     */
    public <T> ObjectDataReader<T> createObjectDataReader(final String identifier, final Class<T> objectClass, final SyncFlag... syncFlags) {
        GluonObservableObjectImpl<T> gluonObservableObject = new GluonObservableObjectImpl<>(this,
                identifier, SerializationUtils.getOrCreateObjectMetadata(objectClass), syncFlags);
        return new GluonCloudObjectDataReaderImpl<>(gluonObservableObject, incomingSseProcessor, operationMode, userClient);
    }

    /**
     * Same setup as the reader, but it returns a writer around the new observable.
     */
    public <T> ObjectDataWriter<T> createObjectDataWriter(final String identifier, final Class<T> objectClass, final SyncFlag... syncFlags) {
        GluonObservableObjectImpl<T> gluonObservableObject = new GluonObservableObjectImpl<>(this,
                identifier, SerializationUtils.getOrCreateObjectMetadata(objectClass), syncFlags);
        return new GluonCloudObjectDataWriterImpl<>(gluonObservableObject, incomingSseProcessor, operationMode, userClient);
    }

    /**
     * Built without an observable object or identifier, unlike the writer above.
     */
    public <T> ObjectDataRemover<T> createObjectDataRemover() {
        return new GluonCloudObjectDataWriterImpl<>(incomingSseProcessor, operationMode, userClient);
    }

    public <E> ListDataReader<E> createListDataReader(final String identifier, final Class<E> objectClass) {
        // Without explicit flags, a list reader reads and writes the list itself through, and no
        // OBJECT_* flags are set.
        return createListDataReader(identifier, objectClass, SyncFlag.LIST_READ_THROUGH, SyncFlag.LIST_WRITE_THROUGH);
    }

    public <E> ListDataReader<E> createListDataReader(final String identifier, final Class<E> objectClass, final SyncFlag... syncFlags) {
        GluonObservableListImpl<E> gluonObservableList = new GluonObservableListImpl<>(this,
                identifier, SerializationUtils.getOrCreateObjectMetadata(objectClass), syncFlags);
        return new GluonCloudListDataReaderImpl<>(gluonObservableList, incomingSseProcessor, operationMode, userClient);
    }

    public <E> void push(final GluonObservableList<E> list) {
        push(list, true);
    }

    public <E> void push(final GluonObservableList<E> list, boolean fully) {
        // Any other GluonObservableList implementation fails here with a ClassCastException.
        final GluonObservableListImpl<E> gluonObservableList = (GluonObservableListImpl<E>) list;

        // BatchListObjectDataProcessor for local only
        BatchListObjectDataProcessor<E> batchListObjectDataProcessor = null;
        // The batch processor exists only in LOCAL_ONLY, and every call on it below is guarded by
        // the same check, so it is never used while null.
        if (operationMode == OperationMode.LOCAL_ONLY) {
            batchListObjectDataProcessor = new BatchListObjectDataProcessor<>(gluonObservableList);
        }

        // batch process changes in the local data skel map
        Iterator<ListDataSkel<E>> localDataIterator = gluonObservableList.getLocalDataSkels().iterator();
        // Removal beats addition and addition beats update, so each skel leads to at most one
        // remove, add or update per push.
        while (localDataIterator.hasNext()) {
            ListDataSkel<E> skel = localDataIterator.next();
            if (skel.isMarkedForRemoval()) {
                if (operationMode == OperationMode.LOCAL_ONLY) {
                    batchListObjectDataProcessor.remove(skel);
                }
                if (operationMode == OperationMode.CLOUD_ONLY || operationMode == OperationMode.CLOUD_FIRST) {
                    removeItemFromList(gluonObservableList, skel);
                    if (gluonObservableList.isObjectReadThrough()) {
                        incomingSseProcessor.unregisterObjectFromList(skel.getUid());
                    }
                }
                // Removed skels are dropped through the iterator so the loop can go on over the
                // same collection.
                localDataIterator.remove();
            } else if (skel.isMarkedForAddition()) {
                if (operationMode == OperationMode.LOCAL_ONLY) {
                    batchListObjectDataProcessor.add(skel);
                }
                if (operationMode == OperationMode.CLOUD_ONLY || operationMode == OperationMode.CLOUD_FIRST) {
                    addItemToList(gluonObservableList, skel);
                    if (gluonObservableList.isObjectReadThrough()) {
                        // For read-through lists, each added uid is registered with the SSE
                        // processor so server updates for that object reach this list; removal
                        // unregisters it.
                        incomingSseProcessor.registerObjectFromList(skel.getUid(), gluonObservableList);
                    }
                }
                // An addition stores the current object, so a pending update flag is cleared too.
                skel.setMarkedForAddition(false);
                skel.setMarkedForUpdate(false);
            } else if (skel.isMarkedForUpdate() || fully) {
                if (operationMode == OperationMode.LOCAL_ONLY) {
                    batchListObjectDataProcessor.update(skel);
                }
                if (operationMode == OperationMode.CLOUD_ONLY || operationMode == OperationMode.CLOUD_FIRST) {
                    updateItemInList(gluonObservableList, skel);
                }
                skel.setMarkedForUpdate(false);
            }
        }

        // Skels taken out of the list are kept in a separate collection. Each one still marked is
        // deleted and dropped, while one whose mark was cleared stays.
        Iterator<ListDataSkel<E>> markedForRemovalIterator = gluonObservableList.getMarkedForRemoval().iterator();
        while (markedForRemovalIterator.hasNext()) {
            ListDataSkel<E> skel = markedForRemovalIterator.next();
            if (skel.isMarkedForRemoval()) {
                if (operationMode == OperationMode.LOCAL_ONLY) {
                    batchListObjectDataProcessor.remove(skel);
                }
                if (operationMode == OperationMode.CLOUD_ONLY || operationMode == OperationMode.CLOUD_FIRST) {
                    removeItemFromList(gluonObservableList, skel);
                    if (gluonObservableList.isObjectReadThrough()) {
                        incomingSseProcessor.unregisterObjectFromList(skel.getUid());
                    }
                }
                markedForRemovalIterator.remove();
            }
        }

        // complete the processing of local changes
        if (operationMode == OperationMode.LOCAL_ONLY) {
            // The LOCAL_ONLY changes gathered in both loops are applied here in one pass.
            batchListObjectDataProcessor.process();
        }
    }

    /**
     * Stores the object's current value as an UPDATE with always-create set, using the same mode
     * and user as the other writers; any non-GluonObservableObjectImpl fails the cast.
     */
    public <T> void push(final GluonObservableObject<T> object) {
        final GluonObservableObjectImpl<T> gluonObservableObject = (GluonObservableObjectImpl<T>) object;
        GluonCloudObjectDataWriterImpl<T> gluonCloudObjectDataWriter = new GluonCloudObjectDataWriterImpl<>(gluonObservableObject, incomingSseProcessor, operationMode, userClient);
        gluonCloudObjectDataWriter.setAlwaysCreate(true);
        gluonCloudObjectDataWriter.setUsageType(GluonCloudObjectDataWriterImpl.UsageType.UPDATE);
        DataProvider.storeObject(object.get(), gluonCloudObjectDataWriter);
    }

    /**
     * Each helper builds a throwaway observable keyed by the skel uid with the list's metadata,
     * and tags its writer with the list identifier so the item is handled as a list entry.
     */
    private <E> void removeItemFromList(final GluonObservableListImpl<E> list, final ListDataSkel<E> skel) {
        GluonObservableObjectImpl<E> item = new GluonObservableObjectImpl<>(DataClient.this, skel.getUid(), list.getMetadata());
        GluonCloudObjectDataWriterImpl<E> writer = new GluonCloudObjectDataWriterImpl<>(item, incomingSseProcessor, operationMode, userClient);
        writer.setListIdentifier(list.getIdentifier());
        DataProvider.removeObject(item, writer);
    }

    private <E> void addItemToList(final GluonObservableListImpl<E> list, final ListDataSkel<E> skel) {
        GluonObservableObjectImpl<E> item = new GluonObservableObjectImpl<>(DataClient.this, skel.getUid(), list.getMetadata());
        GluonCloudObjectDataWriterImpl<E> writer = new GluonCloudObjectDataWriterImpl<>(item, incomingSseProcessor, operationMode, userClient);
        // ADD_TO_LIST marks a new list entry, while updateItemInList uses UPDATE for a change to
        // an existing one.
        writer.setUsageType(GluonCloudObjectDataWriterImpl.UsageType.ADD_TO_LIST);
        writer.setListIdentifier(list.getIdentifier());
        DataProvider.storeObject(skel.getObject(), writer);
    }

    private <E> void updateItemInList(final GluonObservableListImpl<E> list, final ListDataSkel<E> skel) {
        GluonObservableObjectImpl<E> item = new GluonObservableObjectImpl<>(DataClient.this, skel.getUid(), list.getMetadata());
        GluonCloudObjectDataWriterImpl<E> writer = new GluonCloudObjectDataWriterImpl<>(item, incomingSseProcessor, operationMode, userClient);
        writer.setUsageType(GluonCloudObjectDataWriterImpl.UsageType.UPDATE);
        writer.setListIdentifier(list.getIdentifier());
        DataProvider.storeObject(skel.getObject(), writer);
    }
}
