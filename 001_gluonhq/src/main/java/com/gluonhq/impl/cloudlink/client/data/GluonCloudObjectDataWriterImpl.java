package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.cloudlink.client.user.UserClient;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.ObjectDataRemover;
import com.gluonhq.connect.provider.ObjectDataWriter;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.data.metadata.SerializationUtils;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * This is an ObjectDataWriter implementation specifically designed to communicate with
 * a Gluon cloud back end.
 * <p>
 * It needs complete information about the object to be able to store it:
 * 1. Knowledge about the used authentication client, which contains the necessary
 * host information and credentials. This is retrieved from the observable.
 * 2. Knowledge about the used conversion metadata. This is retrieved from the observable.
 *
 * @param <T> The object type
 */
public class GluonCloudObjectDataWriterImpl<T> extends GluonCloudObjectDataReaderImpl<T> implements
        ObjectDataRemover<T>, ObjectDataWriter<T> {

    private static final Logger LOGGER =
            Logger.getLogger(GluonCloudObjectDataWriterImpl.class.getName());

    /**
     * Defaults to STORE until setUsageType is called.
     */
    private UsageType usageType = UsageType.STORE;
    private String listIdentifier;
    private boolean alwaysCreate;

    /**
     * Static, so one writer and one single-thread executor serve every instance. Local writes from
     * all observables run in sequence.
     */
    private static GluonCloudLocalObjectDataWriter localObjectDataWriter =
            new GluonCloudLocalObjectDataWriter();

    /**
     * Creates the ObjectDataWriter implementation. The default <code>OperationMode</code>
     * is {@link OperationMode#CLOUD_FIRST}. This could be overwritten by using other constructors,
     * where the <code>OperationMode</code> can be specified.
     *
     * @param observable the GluonObservableObjectImpl
     * @param sseProcessor The SseProcessor
     */
    public GluonCloudObjectDataWriterImpl(final GluonObservableObjectImpl<T> observable,
                                          final IncomingSseProcessor sseProcessor) {
        this(observable, sseProcessor, OperationMode.CLOUD_FIRST, null);
    }

    /**
     * Creates the ObjectDataWriter implementation with the given operation mode.
     * See {@link OperationMode}.
     *
     * @param observable the GluonObservableObjectImpl
     * @param sseProcessor The SseProcessor
     * @param mode desired OperationMode
     * @param userClient The client to sign in with, or null to write without signing in
     */
    public GluonCloudObjectDataWriterImpl(final GluonObservableObjectImpl<T> observable,
                                          final IncomingSseProcessor sseProcessor, final OperationMode mode,
                                          final UserClient userClient) {
        super(observable, sseProcessor, mode, userClient);
    }

    /**
     * observable starts as null here: a remover takes it from the observable it removes.
     */
    public GluonCloudObjectDataWriterImpl(final IncomingSseProcessor sseProcessor, final OperationMode mode,
                                          final UserClient userClient) {
        super(null, sseProcessor, mode, userClient);
    }

    /**
     * With true, an UPDATE creates the object when the cloud does not have it yet.
     *
     * @param alwaysCreate whether to create a missing object
     */
    public void setAlwaysCreate(boolean alwaysCreate) {
        this.alwaysCreate = alwaysCreate;
    }

    /**
     * Sets the usage type, which selects the operation that is performed when the object is written.
     *
     * @param usageType The UsageType
     */
    public void setUsageType(UsageType usageType) {
        this.usageType = usageType;
    }

    /**
     * Sets the list identifier of the list this object belongs to.
     *
     * @param listIdentifier the list identifer
     */
    public void setListIdentifier(String listIdentifier) {
        this.listIdentifier = listIdentifier;
    }

    @Override
    protected void createRestDataSource() {
        RestClient restClient = RestClient.create()
                .method("POST")
                .host(cloudLinkConfiguration.getHost("data"))
                .readTimeout(60000)
                .connectTimeout(30000)
                .consumerKey(cloudLinkConfiguration.getApplicationKey())
                .consumerSecret(cloudLinkConfiguration.getApplicationSecret());
        // Only STORE registers for SSE updates; UPDATE and ADD_TO_LIST do not. No path is set
        // here, because writeGluonCloudObject sets one per usage type.
        if (observable.isReadThrough() && usageType == UsageType.STORE) {
            try {
                restClient.formParam("sseIdentifier", sseProcessor.getSseIdentifier());
            } catch (IOException ex) {
                Platform.runLater(() -> {
                    observable.setException(ex);
                    observable.setState(ConnectState.FAILED);
                });
            }
            sseProcessor.registerObject(observable);
        }
        inputDataSource = restClient.createRestDataSource();
    }

    @Override
    public Optional<T> writeObject(T object) throws IOException {
        // Uses the same authentication hand-off as readObject, with the same rule about never
        // calling it on the FX thread.
        if (userClient == null || userClient.isAuthenticated()) {
            return write(object);
        }
        FutureTask<Optional<T>> future = new FutureTask<>(() -> write(object));
        Platform.runLater(
                () -> userClient.authenticate(
                        user -> {
                            Thread t = new Thread(future);
                            t.setDaemon(true);
                            t.start();
                        },
                        message -> future.cancel(true)));
        // A refused authentication or a failed write is thrown to the caller, with its cause.
        Optional<T> result = null;
        try {
            result = future.get();
        } catch (Exception e) {
            throw new IOException("Writing after authentication failed.", e);
        }
        return result;
    }

    private Optional<T> write(T object) throws IOException {
        // A null operationMode throws NullPointerException at this switch.
        switch (operationMode) {
            case CLOUD_ONLY:
            case CLOUD_FIRST:
                return writeGluonCloudObject(object);
            case LOCAL_ONLY:
                return writeLocalObject(object);
        }
        return Optional.empty();
    }

    private Optional<T> writeGluonCloudObject(T object) throws IOException {
        // The cast holds only for a REST data source, which getIODataSource creates whenever the
        // mode is not LOCAL_ONLY.
        final RestDataSource restDataSource = (RestDataSource) getIODataSource();
        // For example, ADD_TO_LIST gives "/client/addToList".
        restDataSource.setPath("/client/" + usageType.path);
        switch (usageType) {
            case STORE:
            case UPDATE:
                restDataSource.addFormParam("target",
                        SerializationUtils.serializeToString(observable.getMetadata().serialize(object)));
                restDataSource.addFormParam("identifier", observable.getIdentifier());
                if (listIdentifier != null) {
                    restDataSource.addFormParam("listIdentifier", listIdentifier);
                }
                if (alwaysCreate) {
                    restDataSource.addFormParam("alwaysCreate", "true");
                }
                break;
            case ADD_TO_LIST:
                restDataSource.addFormParam("target",
                        SerializationUtils.serializeToString(observable.getMetadata().serialize(object)));
                // For ADD_TO_LIST, "identifier" carries the list and "objectIdentifier" carries
                // the object.
                restDataSource.addFormParam("identifier", listIdentifier);
                restDataSource.addFormParam("objectIdentifier", observable.getIdentifier());
                break;
        }
        // readObject reads from the data source configured above, so the result is this request's
        // deserialized response; a null response becomes empty.
        return Optional.ofNullable(readObject());
    }

    private Optional<T> writeLocalObject(final T object) throws IOException {
        switch (usageType) {
            case STORE:
                // Local writes are only queued. This method returns the given object before the
                // file is written.
                localObjectDataWriter.storeObject(observable, object, getIODataSource());
                break;
            case UPDATE:
                // Without a list, UPDATE rewrites the object's own file. With a list, it replaces
                // the list entry that has the same uid.
                if (listIdentifier == null) {
                    localObjectDataWriter.storeObject(observable, object, getIODataSource());
                } else {
                    localObjectDataWriter.updateInList(listIdentifier, observable, object);
                }
                break;
            case ADD_TO_LIST:
                localObjectDataWriter.addToList(listIdentifier, observable, object);
                break;
        }
        return Optional.of(object);
    }

    @Override
    public Optional<T> removeObject(GluonObservableObject<T> observable) throws IOException {
        if (!(observable instanceof GluonObservableObjectImpl)) {
            return Optional.empty();
        }
        GluonObservableObjectImpl<T> gluonObservable = (GluonObservableObjectImpl<T>) observable;
        // The identifiers used for removal come from the given observable.
        this.observable = gluonObservable;

        if (userClient == null || userClient.isAuthenticated()) {
            return remove(gluonObservable.get());
        }
        FutureTask<Optional<T>> future =
                new FutureTask<>(() -> remove(gluonObservable.get()));
        Platform.runLater(
                () -> userClient.authenticate(
                        user -> {
                            Thread t = new Thread(future);
                            t.setDaemon(true);
                            t.start();
                        },
                        message -> future.cancel(true)));
        Optional<T> result = null;
        try {
            result = future.get();
        } catch (Exception e) {
            throw new IOException("Removing after authentication failed.", e);
        }
        return result;
    }

    private Optional<T> remove(T object) throws IOException {
        switch (operationMode) {
            case CLOUD_ONLY:
            case CLOUD_FIRST:
                return removeGluonCloudObject();
            case LOCAL_ONLY:
                return removeLocalObject(object);
        }
        return Optional.empty();
    }

    private Optional<T> removeGluonCloudObject() throws IOException {
        final RestDataSource restDataSource = (RestDataSource) getIODataSource();
        // With a list identifier, only the list entry is removed. SSE unregistration happens only
        // for a standalone delete.
        if (listIdentifier != null) {
            restDataSource.setPath("/client/removeFromList");
            restDataSource.addFormParam("identifier", listIdentifier);
            restDataSource.addFormParam("objectIdentifier", observable.getIdentifier());
        } else {
            restDataSource.setPath("/client/deleteObject");
            restDataSource.addFormParam("identifier", observable.getIdentifier());
            if (observable.isReadThrough()) {
                sseProcessor.unregisterObject(observable.getIdentifier());
            }
        }
        return Optional.ofNullable(readObject());
    }

    /**
     * Always returns empty. A list removal is queued, and a failed file delete is only logged.
     */
    private Optional<T> removeLocalObject(T object) throws IOException {
        if (listIdentifier != null) {
            localObjectDataWriter.removeFromList(listIdentifier, observable);
        } else {
            final FileDataSource fileDataSource = (FileDataSource) getIODataSource();
            if (!fileDataSource.getFile().delete()) {
                LOGGER.log(Level.WARNING, "Failed to delete object " + object +
                        " from FileDataSource " + fileDataSource.getFile() + ".");
            }
        }
        return Optional.empty();
    }

    /**
     * The Usage type links an operation with a certain restEndPoint.
     */
    public enum UsageType {
        /**
         * Each path is the endpoint name that follows "/client/".
         */
        STORE("storeObject"), UPDATE("updateObject"), ADD_TO_LIST("addToList");

        private String path;

        UsageType(String path) {
            this.path = path;
        }
    }
}
