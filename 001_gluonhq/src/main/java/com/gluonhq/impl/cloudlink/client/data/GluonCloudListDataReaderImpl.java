/*
 * Loads the elements of a cloud-backed observable list as ListDataSkel objects and adds them
 * straight to the observable. The iterator protocol only drives the loading, so next always
 * returns null. iterator, which first authenticates the user if needed, picks the source by
 * operation mode: the local file, a REST call, or, for CLOUD_FIRST, the local file at once plus a
 * cloud fetch on a background thread. In CLOUD_FIRST, hasNext waits for that fetch once the local
 * entries run out and then iterates the cloud entries. It also drops local entries the cloud
 * lacks, and has a BatchListObjectDataProcessor write the merged result back to the local file.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.cloudlink.client.user.UserClient;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.provider.ListDataReader;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.connect.source.IODataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.PrivateStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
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

public class GluonCloudListDataReaderImpl<E> implements ListDataReader<E>, Iterator<E> {

    private static final Logger LOGGER = Logger.getLogger(GluonCloudListDataReaderImpl.class.getName());
    private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);
    private static final JsonReaderFactory readerFactory = Json.createReaderFactory(null);
    private static final JsonWriterFactory writerFactory = Json.createWriterFactory(null);

    private final CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();

    /**
     * Holds the local entries, or the remote ones in CLOUD_ONLY; finalIterator sets it.
     */
    private JsonArray jsonArray;

    /**
     * index and size form the cursor over whichever source is active; hasNext resets both when it
     * switches to cloudList.
     */
    private int index = 0;
    private int size = 0;

    /**
     * The fetch thread counts this latch down exactly once, in a finally block, whether the fetch
     * succeeded or failed.
     */
    private final CountDownLatch latchCloud = new CountDownLatch(1);

    /**
     * Filled by the fetch thread and read only after the latch is released, which makes those
     * writes visible to the waiting thread.
     */
    private final List<JsonObject> cloudList = new LinkedList<>();
    private BatchListObjectDataProcessor<E> batchProcessor;

    /**
     * Set to true only after cloudList has been filled, so it stays false when the fetch failed.
     */
    private boolean cloudInitialized = false;

    protected final GluonObservableListImpl<E> observable;
    private final IncomingSseProcessor sseProcessor;
    private final OperationMode operationMode;

    private final UserClient userClient;

    public GluonCloudListDataReaderImpl(final GluonObservableListImpl<E> observable, final IncomingSseProcessor sseProcessor, OperationMode operationMode, UserClient userClient) {
        this.observable = observable;
        this.sseProcessor = sseProcessor;
        this.operationMode = operationMode;
        this.userClient = userClient;
    }

    @Override
    public GluonObservableList<E> newGluonObservableList() {
        return observable;
    }

    /**
     * The caller receives null; each call instead adds or refreshes one skel on the observable and
     * advances index.
     */
    @Override
    public E next() {

        JsonObject jsonObject;
        // The source switches to cloudList only once hasNext has created the batchProcessor and
        // reset index to 0; the fetch thread's cloudInitialized alone never switches it.
        if (operationMode == OperationMode.CLOUD_FIRST && batchProcessor != null) {
            jsonObject = cloudList.get(index++);
        } else {
            jsonObject = jsonArray.getValuesAs(JsonObject.class).get(index++);
        }

        String uid = jsonObject.getString(DataSkel.PROTOCOL_KEY_UID);
        String payload = jsonObject.getString(DataSkel.PROTOCOL_KEY_PAYLOAD);

        // A cloud entry whose uid already exists locally refreshes that skel with the cloud
        // payload and is queued as an update, so no duplicate is added.
        if (operationMode == OperationMode.CLOUD_FIRST && batchProcessor != null) {
            ListDataSkel<E> existingListDataSkel = observable.getDataSkelByUid(uid);
            if (existingListDataSkel != null) {
                observable.updateLocalDataSkel(existingListDataSkel, payload);
                batchProcessor.update(existingListDataSkel);
                return null;
            }
        }

        ListDataSkel<E> listDataSkel = new ListDataSkel<>();
        listDataSkel.setOperationMode(operationMode);
        listDataSkel.setUid(uid);
        listDataSkel.setPayload(payload);

        // If deserialization fails, the failure is logged and the skel is still added with its uid
        // and raw payload.
        try {
            listDataSkel.setObject(observable.getMetadata().deserialize(listDataSkel.getPayload()));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Failed to parse payload for list element: " + payload, ex);
        }

        // New cloud entries are queued as additions so the batch writes them to the local file.
        if (operationMode == OperationMode.CLOUD_FIRST && batchProcessor != null) {
            batchProcessor.add(listDataSkel);
        }

        observable.addLocalDataSkel(listDataSkel);

        // With object read-through on, each element is registered with the SSE processor under its
        // uid.
        if (observable.isObjectReadThrough()) {
            sseProcessor.registerObjectFromList(listDataSkel.getUid(), observable);
        }

        return null;
    }

    @Override
    public boolean hasNext() {
        // While index is below size, entries remain in the active source.
        if (index < size) {
            return true;
        }

        boolean hasNext = false;

        // This block runs only in CLOUD_FIRST, the first time the local entries run out, before
        // the switch to cloudList.
        if (operationMode == OperationMode.CLOUD_FIRST && batchProcessor == null) {
            try {
                // If the wait times out, await returns false, hasNext stays false and no batch
                // processor exists, so the local file is left as it is.
                if (latchCloud.await(1, TimeUnit.MINUTES)) {

                    // The fetch failed, and the fetch thread has already marked the observable
                    // FAILED, so iteration ends after the local entries.
                    if (!cloudInitialized) {
                        return false;
                    }

                    index = 0;
                    size = cloudList.size();
                    batchProcessor = new BatchListObjectDataProcessor<>(observable);

                    // Example: local skels a and b, cloud entries b and c. Here a is removed from
                    // the observable and queued for removal; next then refreshes b as an update
                    // and adds c. process turns the file from [a, b] into [b, c].
                    List<ListDataSkel<E>> toBeRemoved = new ArrayList<>();
                    for (ListDataSkel<E> dataSkel : observable.getLocalDataSkels()) {
                        boolean existsCloud = false;
                        for (JsonObject jsonObject : cloudList) {
                            String uid = jsonObject.getString(DataSkel.PROTOCOL_KEY_UID);
                            if (dataSkel.getUid().equals(uid)) {
                                existsCloud = true;
                                break;
                            }
                        }
                        if (!existsCloud) {
                            toBeRemoved.add(dataSkel);
                        }
                    }
                    for (ListDataSkel<E> dataSkel : toBeRemoved) {
                        batchProcessor.remove(dataSkel);
                        observable.removeLocalDataSkel(dataSkel);
                    }

                    hasNext = index < size;
                }
            } catch (InterruptedException e) {
                return false;
            }
        }
        
        // Once nothing is left, the queued changes are written. In LOCAL_ONLY, in CLOUD_ONLY, or
        // after a timeout, batchProcessor is null and the file is not rewritten here.
        if (!hasNext) {
            if (batchProcessor != null) {
                batchProcessor.process();
            }
        }
        
        return hasNext;
    }

    /**
     * When a userClient is present and not yet authenticated, authentication is started on the FX
     * thread and the load runs on a new daemon thread after success. The calling thread blocks
     * until the load finishes.
     */
    @Override
    public Iterator<E> iterator() throws IOException {
        if (userClient != null && !userClient.isAuthenticated()) {
            final FutureTask<Iterator<E>> future = new FutureTask<>(this::finalIterator);
            Platform.runLater(() -> userClient.authenticate(user -> {
                final Thread thread = new Thread(future);
                thread.setDaemon(true);
                thread.start();
            }, error -> future.cancel(true)));
            try {
                return future.get();
            } catch (CancellationException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Exception while retrieving from future.", e);
            }
        } else {
            return finalIterator();
        }
    }

    /**
     * Sets jsonArray from the source chosen by operationMode and points the cursor at its first
     * entry.
     */
    private Iterator<E> finalIterator() throws IOException {
        JsonObject jsonObject;
        switch (operationMode) {
            case LOCAL_ONLY: {
                try (JsonReader reader = readFileDataSource();) {
                    jsonObject = reader.readObject();
                    jsonArray = jsonObject.getJsonArray(DataSkel.PROTOCOL_KEY_PAYLOAD);
                }
                break;
            }
            case CLOUD_ONLY: {
                try (JsonReader reader = readRestDataSource();) {
                    jsonObject = reader.readObject();
                    jsonArray = jsonObject.getJsonArray(DataSkel.PROTOCOL_KEY_PAYLOAD);
                }
                break;
            }
            case CLOUD_FIRST: {
                try (JsonReader reader = readFileDataSource();) {
                    jsonObject = reader.readObject();
                    jsonArray = jsonObject.getJsonArray(DataSkel.PROTOCOL_KEY_PAYLOAD);
                }
                // The cloud fetch runs in the background so the local entries can be iterated at
                // once. A failure is reported to the observable on the FX thread.
                final Thread thread = new Thread(() -> {
                    try (JsonReader reader = readRestDataSource();) {
                        final JsonObject cloudListObject = reader.readObject();
                        final JsonArray jsonArray = cloudListObject.getJsonArray(DataSkel.PROTOCOL_KEY_PAYLOAD);
                        cloudList.addAll(jsonArray.getValuesAs(JsonObject.class));
                        cloudInitialized = true;
                    } catch (Exception ex) {
                        Platform.runLater(() -> {
                            observable.setException(ex);
                            observable.setState(ConnectState.FAILED);
                        });
                    } finally {
                        // Counting down in finally means hasNext's wait ends as soon as the fetch
                        // ends, whether it succeeded or failed.
                        latchCloud.countDown();
                    }
                }, "GluonCloudListDataReaderImpl#" + observable.getIdentifier());
                thread.setDaemon(true);
                thread.start();
                break;
            }
        }

        // In CLOUD_FIRST, size first counts the local entries; hasNext replaces it with the cloud
        // count later.
        index = 0;
        size = jsonArray.size();
        return this;
    }

    /**
     * Opens the same private-storage file that BatchListObjectDataProcessor rewrites, seeding it
     * with an empty payload array on first use. The caller must close the returned reader.
     */
    private JsonReader readFileDataSource() throws IOException {
        File listContent = new File(PrivateStorage.get(), observable.getIdentifier());
        if (!listContent.exists() && listContent.createNewFile()) {

            JsonObject initialListObject
                    = builderFactory
                    .createObjectBuilder()
                    .add(DataSkel.PROTOCOL_KEY_PAYLOAD, builderFactory.createArrayBuilder())
                    .build();

            try (JsonWriter writer = writerFactory.createWriter(new OutputStreamWriter(new FileOutputStream(listContent), "UTF-8"));) {
                writer.writeObject(initialListObject);
            }
        }

        IODataSource inputDataSource = new FileDataSource(listContent);
        return readerFactory.createReader(new InputStreamReader(inputDataSource.getInputStream(), "UTF-8"));
    }

    /**
     * Posts the list identifier to the data host's retrieveList path, with app key and secret,
     * gzip accepted, and 30 s connect and 60 s read timeouts.
     */
    private JsonReader readRestDataSource() throws IOException {
        RestClient restClient = RestClient.create()
                .method("POST")
                .host(cloudLinkConfiguration.getHost("data"))
                .path("/client/retrieveList")
                .readTimeout(60000) // 60 seconds
                .connectTimeout(30000) // 30 seconds 
                .formParam("identifier", observable.getIdentifier())
                .header("accept-encoding", "gzip")
                .consumerKey(cloudLinkConfiguration.getApplicationKey())
                .consumerSecret(cloudLinkConfiguration.getApplicationSecret());

        // The read-through form parameters are sent only when the SSE processor has an identifier.
        // A list with list read-through is registered with the SSE processor in either case.
        if (observable.isObjectReadThrough() || observable.isListReadThrough()) {
            String sseIdentifier = sseProcessor.getSseIdentifier();
            if (sseIdentifier != null) {
                restClient.formParam("sseIdentifier", sseIdentifier)
                        .formParam("listReadThrough", String.valueOf(observable.isListReadThrough()))
                        .formParam("objectReadThrough", String.valueOf(observable.isObjectReadThrough()));
            } else {
                LOGGER.log(Level.WARNING, "SSE Processor was not initialized. Read through will be disabled for "
                        + "GluonObservableList " + observable.getIdentifier());
            }
            if (observable.isListReadThrough()) {
                sseProcessor.registerList(observable);
            }
        }

        IODataSource inputDataSource = restClient.createRestDataSource();
        return readerFactory.createReader(new InputStreamReader(inputDataSource.getInputStream(), "UTF-8"));
    }
}
