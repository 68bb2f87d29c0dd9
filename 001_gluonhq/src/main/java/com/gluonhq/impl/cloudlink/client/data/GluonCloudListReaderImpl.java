/*
 * Reads a stored CloudLink list as JSON and feeds each element into the observable list.
 * iterator() calls finalIterator directly, or, when a UserClient is given and not yet
 * authenticated, only after authentication succeeds. finalIterator opens a local file for
 * LOCAL_ONLY and otherwise a POST to the data host, keeps the response's "payload" array, resets
 * the cursor and returns this object as the iterator. Each next() deserializes one entry and posts
 * it to the list on the FX thread. The read-through flags register the list, or each object, with
 * the SSE processor.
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
 * One object is both the reader and the iterator it returns, so jsonArray, index and size belong
 * to the current read; each iterator() call replaces them.
 */
public class GluonCloudListReaderImpl<E> implements ListDataReader<E>, Iterator<E> {

    private final static Logger LOGGER = Logger.getLogger(GluonCloudListReaderImpl.class.getName());

    private CloudLinkConfiguration cloudLinkConfiguration;

    private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);
    private static final JsonReaderFactory readerFactory = Json.createReaderFactory(null);
    private static final JsonWriterFactory writerFactory = Json.createWriterFactory(null);

    /**
     * Holds the "payload" array of the last read; it is null until finalIterator has run, so
     * next() needs a prior iterator() call.
     */
    private JsonArray jsonArray;

    /**
     * Cursor into jsonArray; hasNext compares it with size, and finalIterator resets both.
     */
    private int index = 0;
    private int size = 0;

    private final GluonObservableListImpl<E> observable;
    private final IncomingSseProcessor sseProcessor;

    private final OperationMode operationMode;
    private final UserClient userClient;

    private IODataSource inputDataSource;

    public GluonCloudListReaderImpl(GluonObservableListImpl<E> observable,
                                    IncomingSseProcessor sseProcessor,
                                    OperationMode operationMode,
                                    UserClient userClient) {
        this.cloudLinkConfiguration = CloudLinkConfiguration.get();
        this.observable = observable;
        this.sseProcessor = sseProcessor;
        this.operationMode = operationMode;
        this.userClient = userClient;
    }

    @Override
    public GluonObservableList<E> newGluonObservableList() {
        return observable;
    }

    @Override
    public E next() {
        ListDataSkel<E> listDataSkel = new ListDataSkel<>();
        listDataSkel.setOperationMode(operationMode);

        // read next JsonObject
        JsonObject jsonObject = jsonArray.getValuesAs(JsonObject.class)
                .get(index++);
        // Each entry must have string "uid" and "payload" members; getString throws if either is
        // absent or not a string, and since this is outside the try the exception reaches the
        // caller.
        listDataSkel.setUid(jsonObject.getString("uid"));
        listDataSkel.setPayload(jsonObject.getString("payload"));

        // convert
        try {
            // A payload that fails to deserialize is logged and skipped; index has already
            // advanced, so iteration goes on with the next entry.
            listDataSkel.setObject(observable.getMetadata().deserialize(listDataSkel.getPayload()));

            // The add is posted to the FX thread and runs after next() has returned, so the list
            // fills later than the iteration.
            Platform.runLater(() -> {
                // add object to List and set UID and OperationMode
                observable.addLocalDataSkel(listDataSkel);
            });

            if (observable.isObjectReadThrough()) {
                // Object read-through registration happens only for entries that deserialized
                // successfully.
                sseProcessor.registerObjectFromList(listDataSkel.getUid(), observable);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Failed to parse payload for list element: " + listDataSkel.getPayload(), ex);
        }

        // Always returns null; the element reaches the list through addLocalDataSkel, not through
        // the caller.
        return null;
    }

    @Override
    public boolean hasNext() {
        // For example, a payload of 3 entries gives size 3; next reads indexes 0, 1 and 2, then
        // this returns false.
        return index < size;
    }

    @Override
    public Iterator<E> iterator() throws IOException {

        if (userClient != null && !userClient.isAuthenticated()) {
            // The FutureTask lets the result, or the failure, of finalIterator be collected on the
            // calling thread.
            final FutureTask<Iterator<E>> future = new FutureTask<>(this::finalIterator);
            // authenticate is started on the FX thread; on success finalIterator runs on a new
            // daemon thread, so the network read stays off the FX thread.
            Platform.runLater(() -> {
                userClient.authenticate(user -> {
                    final Thread thread = new Thread(future);
                    thread.setDaemon(true);
                    thread.start();
                }, e -> {
                    // On authentication failure the task is cancelled, so future.get throws and
                    // null is returned below.
                    future.cancel(true);
                });
            });
            Iterator<E> iterator = null;
            try {
                // Blocks with no time limit until the task ends or is cancelled; an IOException
                // from finalIterator arrives wrapped, is only logged, and the caller receives
                // null.
                iterator = future.get();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Retrieving from future timed out.", e);
            }
            return iterator;
        } else {
            return finalIterator();
        }
    }

    private Iterator<E> finalIterator() throws IOException {
        // Only LOCAL_ONLY reads from the file; every other mode asks the server.
        if (operationMode == OperationMode.LOCAL_ONLY) {
            createFileDataSource();
        } else {
            createRestDataSource();
        }

        // The whole source is read as one UTF-8 JSON object; try-with-resources closes the reader
        // and the stream under it.
        try (JsonReader reader = readerFactory.createReader(new InputStreamReader(inputDataSource.getInputStream(), "UTF-8"))) {
            JsonObject jsonObject = reader.readObject();
            jsonArray = jsonObject.getJsonArray("payload");
        }

        // Resetting here makes a repeated iterator() call start at the first element of the new
        // array.
        index = 0;
        size = jsonArray.size();
        return this;
    }

    private void createFileDataSource() throws IOException {
        try {
            // The file is named by the list identifier inside private storage.
            File listContent = new File(PrivateStorage.get(), observable.getIdentifier());
            if (!listContent.exists()) {
                // A missing file is created and seeded with an object holding an empty "payload"
                // array, so a new local list reads as empty instead of failing to parse; if
                // createNewFile returns false, the seeding is skipped.
                if (listContent.createNewFile()) {
                    JsonObject initialListObject = builderFactory.createObjectBuilder()
                            .add("payload", builderFactory.createArrayBuilder())
                            .build();
                    try (JsonWriter writer = writerFactory.createWriter(new OutputStreamWriter(new FileOutputStream(listContent), "UTF-8"))) {
                        writer.writeObject(initialListObject);
                    }
                }
            }
            inputDataSource = new FileDataSource(listContent);
        } catch (IOException ex) {
            // The IOException is passed on, so the read fails instead of reading the previous
            // source or none.
            LOGGER.log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    private void createRestDataSource() {
        // Timeouts are in milliseconds: 60 s to read and 30 s to connect. The identifier form
        // field names the list.
        RestClient restClient = RestClient.create()
                .method("POST")
                .host(cloudLinkConfiguration.getHost("data"))
                .path("/client/retrieveList")
                .readTimeout(60000)
                .connectTimeout(30000)
                .formParam("identifier", observable.getIdentifier())
                .header("accept-encoding", "gzip")
                .consumerKey(cloudLinkConfiguration.getApplicationKey())
                .consumerSecret(cloudLinkConfiguration.getApplicationSecret());
        // SSE fields are sent only when at least one read-through flag is set.
        if (observable.isObjectReadThrough() || observable.isListReadThrough()) {
            try {
                // getSseIdentifier is evaluated before the first formParam call, so if it throws,
                // none of the three fields is added and the request is still built without them.
                restClient
                        .formParam("sseIdentifier", sseProcessor.getSseIdentifier())
                        .formParam("listReadThrough", String.valueOf(observable.isListReadThrough()))
                        .formParam("objectReadThrough", String.valueOf(observable.isObjectReadThrough()));
            } catch (IOException ex) {
                // The failure is reported on the FX thread, where the observable's state is
                // changed.
                Platform.runLater(() -> {
                    observable.setException(ex);
                    observable.setState(ConnectState.FAILED);
                });
            }
            if (observable.isListReadThrough()) {
                // The list is registered for list read-through even if the SSE identifier could
                // not be obtained.
                sseProcessor.registerList(observable);
            }
        }
        inputDataSource = restClient.createRestDataSource();
    }

}
