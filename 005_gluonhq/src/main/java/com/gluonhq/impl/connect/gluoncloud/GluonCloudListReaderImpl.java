/*
 * Reads a list's stored JSON object, {payload: [{uid, payload}, ...]}, and feeds each entry to the
 * observable list. In LOCAL_ONLY mode the source is a file in private storage named by the list
 * identifier. Otherwise it is a POST to the data host's retrieveList endpoint. iterator first
 * ensures the client is authenticated, then finalIterator loads the payload array and resets the
 * cursor. Each next call deserializes one entry and hands it to the list on the JavaFX thread,
 * rather than returning the element.
 */
package com.gluonhq.impl.connect.gluoncloud;

import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.StorageService;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.gluoncloud.OperationMode;
import com.gluonhq.connect.provider.ListDataReader;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.connect.source.IODataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonReaderFactory;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;

/**
 * The reader returns itself as the Iterator, so index, size and jsonArray are shared and reset by
 * each iterator call.
 */
public class GluonCloudListReaderImpl<E> implements ListDataReader<E>, Iterator<E> {

    private static final Logger LOGGER = Logger.getLogger(GluonCloudListReaderImpl.class.getName());

    private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);
    private static final JsonReaderFactory readerFactory = Json.createReaderFactory(null);
    private static final JsonWriterFactory writerFactory = Json.createWriterFactory(null);
    
    static {
        try {
            privateStorage = Services.get(StorageService.class)
                    .flatMap(StorageService::getPrivateStorage)
                    .orElseThrow(() -> new IllegalAccessException());
        } catch (IllegalAccessException ex) {
            LOGGER.log(Level.SEVERE, "Could not get private storage from device.", ex);
        }
    }
    /**
     * Set by the static block above when storage is available, and left null otherwise.
     */
    private static File privateStorage;

    /**
     * Holds the payload array of the last read, walked by index up to size.
     */
    private JsonArray jsonArray;
    private int index = 0;
    private int size = 0;

    private final GluonObservableListImpl<E> observable;
    private final IncomingSseProcessor sseProcessor;
    private final OperationMode operationMode;
    private IODataSource inputDataSource;

    public GluonCloudListReaderImpl(GluonObservableListImpl<E> observable, IncomingSseProcessor sseProcessor) {
        // Without an explicit mode, data is fetched from the cloud.
        this(observable, sseProcessor, OperationMode.CLOUD_FIRST);
    }
    
    public GluonCloudListReaderImpl(GluonObservableListImpl<E> observable, IncomingSseProcessor sseProcessor, OperationMode mode) {
        this.observable = observable;
        this.sseProcessor = sseProcessor;
        this.operationMode = mode;
    }

    @Override
    public GluonObservableList<E> newGluonObservableList() {
        return observable;
    }

    /**
     * The entry is delivered through addLocalDataSkel on the JavaFX thread, and the return value
     * is always null. A payload that fails to deserialize is logged and skipped, but index has
     * already advanced, so iteration continues.
     */
    @Override
    public E next() {
        ListDataSkel<E> listDataSkel = new ListDataSkel<>();
        JsonObject jsonObject = jsonArray.getValuesAs(JsonObject.class).get(index++);
        listDataSkel.setUid(jsonObject.getString(DataSkel.PROTOCOL_KEY_UID));
        listDataSkel.setPayload(jsonObject.getString(DataSkel.PROTOCOL_KEY_PAYLOAD));
        try {
            E e = observable.getMetadata().deserialize(listDataSkel.getPayload());
            listDataSkel.setObject(e);

            Platform.runLater(() -> observable.addLocalDataSkel(listDataSkel));

            // Each element gets its own server-sent-event registration only when object
            // read-through is on.
            if (observable.isObjectReadThrough()) {
                sseProcessor.registerObjectFromList(listDataSkel.getUid(), observable);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Failed to parse payload for list element: " + listDataSkel.getPayload(), ex);
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        return index < size;
    }

    @Override
    public Iterator<E> iterator() throws IOException {
        // When the client is already authenticated, the data is loaded synchronously on the
        // calling thread.
        if (observable.getGluonClient().isAuthenticated()) {
            return finalIterator();
        }

        // The future runs on a new daemon thread only after authentication succeeds. On failure it
        // is cancelled, so get throws, the error is logged, and null is returned.
        final FutureTask<Iterator<E>> future = new FutureTask<>(this::finalIterator);
        Platform.runLater(() -> observable.getGluonClient().authenticate(u -> {
            Thread thread = new Thread(future);
            thread.setDaemon(true);
            thread.start();
        }, m -> {
            future.cancel(true);
        }));
        Iterator<E> iterator = null;
        try {
            // This call blocks the caller until authentication finishes and the data has been
            // read.
            iterator = future.get();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Retrieving from future timed out.", e);
        }
        return iterator;
    }
    
    /**
     * Chooses the source by operation mode, reads the whole JSON object, and keeps only its
     * payload array.
     */
    private Iterator<E> finalIterator() throws IOException {
        if (operationMode == OperationMode.LOCAL_ONLY) {
            createFileDataSource();
        } else {
            createRestDataSource();
        }

        try (JsonReader reader = readerFactory.createReader(new InputStreamReader(inputDataSource.getInputStream(), "UTF-8"))) {
            JsonObject jsonObject = reader.readObject();
            jsonArray = jsonObject.getJsonArray(DataSkel.PROTOCOL_KEY_PAYLOAD);
        }

        // The cursor is reset so a repeated iterator call restarts from the first entry.
        index = 0;
        size = jsonArray.size();
        return this;
    }
    
    /**
     * Unlike the batch processor's variant, this rethrows after logging, so the failure reaches
     * the iterator caller.
     */
    private void createFileDataSource() throws IOException {
        try {
            File listContent = new File(privateStorage, observable.getIdentifier());
            // A newly created file is seeded with {payload: []}, so reading it yields an empty
            // list.
            if (!listContent.exists() && listContent.createNewFile()) {
                // new file created, write initial empty JsonArray object
                JsonObject initialListObject  = builderFactory.createObjectBuilder()
                    .add(DataSkel.PROTOCOL_KEY_PAYLOAD, builderFactory.createArrayBuilder())
                    .build();
                try (JsonWriter writer = writerFactory.createWriter(new OutputStreamWriter(new FileOutputStream(listContent), "UTF-8"))) {
                    writer.writeObject(initialListObject);
                }
            }
            inputDataSource = new FileDataSource(listContent);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            throw ex;
        }
    }
    
    /**
     * The request uses a 60000 ms read timeout and a 30000 ms connect timeout, and is signed with
     * the client's consumer key and secret.
     */
    private void createRestDataSource() {
        // build the list request, adding the read through parameters when needed
        RestClient restClient = RestClient.create()
                .method("POST")
                .host(observable.getGluonClient().getHost("data"))
                .path("/client/retrieveList")
                .readTimeout(60000)
                .connectTimeout(30000)
                .formParam("identifier", observable.getIdentifier())
                .queryParam("accept-encoding", "gzip")
                .consumerKey(observable.getGluonClient().getCredentials().getKey())
                .consumerSecret(observable.getGluonClient().getCredentials().getSecret());

        // Both read-through modes need the server-sent-event identifier so the server can push
        // later changes for this list or its objects.
        if (observable.isObjectReadThrough() || observable.isListReadThrough()) {
            try {
                final String sseIdentifier = sseProcessor.getSseIdentifier();
                restClient.formParam("sseIdentifier", sseIdentifier)
                        .formParam("listReadThrough", String.valueOf(observable.isListReadThrough()))
                        .formParam("objectReadThrough", String.valueOf(observable.isObjectReadThrough()));
            } catch (IOException ex) {
                // The list is marked FAILED on the JavaFX thread. The request is still built and
                // sent, without the read-through parameters.
                Platform.runLater(() -> {
                    observable.setException(ex);
                    observable.setState(ConnectState.FAILED);
                });
            }

            // List-level registration happens here. Object-level registration happens per element
            // in next.
            if (observable.isListReadThrough()) {
                sseProcessor.registerList(observable);
            }
        }
        // The request is not sent here. finalIterator opens its input stream.
        inputDataSource = restClient.createRestDataSource();
    }

}
