package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.cloudlink.client.user.UserClient;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.ObjectDataReader;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.connect.source.IODataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.PrivateStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;

/**
 * This is an ObjectDataReader implementation specifically designed to communicate with
 * a Gluon cloud back end.
 *
 * @param <T> The object type
 */
public class GluonCloudObjectDataReaderImpl<T> implements ObjectDataReader<T> {

    private static final Logger LOGGER = Logger.getLogger(GluonCloudObjectDataReaderImpl.class.getName());

    final IncomingSseProcessor sseProcessor;
    final UserClient userClient;
    final CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();

    protected GluonObservableObjectImpl<T> observable;
    protected IODataSource inputDataSource;
    protected final OperationMode operationMode;

    /**
     * Creates the ObjectDataReader implementation without an operation mode.
     * See {@link OperationMode}.
     *
     * @param observable the GluonObservableObjectImpl
     * @param sseProcessor The SseProcessor
     */
    public GluonCloudObjectDataReaderImpl(final GluonObservableObjectImpl<T> observable,
                                          final IncomingSseProcessor sseProcessor) {
        // A null mode is not LOCAL_ONLY, so getIODataSource takes the REST path.
        this(observable, sseProcessor, null, null);
    }

    /**
     * Creates the ObjectDataReader implementation with the given operation mode.
     *
     * @param observable the GluonObservableObjectImpl
     * @param sseProcessor The SseProcessor
     * @param mode The desired OperationMode
     * @param userClient The client to sign in with, or null to read without signing in
     */
    public GluonCloudObjectDataReaderImpl(final GluonObservableObjectImpl<T> observable,
                                          final IncomingSseProcessor sseProcessor,
                                          final OperationMode mode, final UserClient userClient) {
        this.observable = observable;
        this.sseProcessor = sseProcessor;
        this.operationMode = mode;
        this.userClient = userClient;
    }

    @Override
    public GluonObservableObject<T> newGluonObservableObject() {
        return observable;
    }

    /**
     * Creates the local file data source, backed by a file named after the identifier of the
     * observable in the private storage of the device. A newly created file is initialized
     * with an empty JSON object.
     */
    protected void createFileDataSource() throws IOException {
        try {
            File objectContent = new File(PrivateStorage.get(), observable.getIdentifier());
            // "{}" is written only to a newly created file. read() returns null for it because it
            // has no "uid" key.
            if (!objectContent.exists() && objectContent.createNewFile()) {
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(objectContent), "UTF-8")) {
                    writer.write("{}");
                }
            }
            inputDataSource = new FileDataSource(objectContent);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    /**
     * Creates the remote data source read from the Gluon cloud.
     */
    protected void createRestDataSource() {
        // Timeouts are in milliseconds: 60 s to read, 30 s to connect.
        RestClient restClient = RestClient.create()
                .method("POST")
                .host(cloudLinkConfiguration.getHost("data"))
                .path("/client/retrieveObject")
                .readTimeout(60000)
                .connectTimeout(30000)
                .formParam("identifier", observable.getIdentifier())
                .queryParam("accept-encoding", "gzip")
                .consumerKey(cloudLinkConfiguration.getApplicationKey())
                .consumerSecret(cloudLinkConfiguration.getApplicationSecret());
        // If the SSE identifier cannot be fetched, the observable is marked FAILED on the FX
        // thread. The request is still built without that identifier, and the observable is still
        // registered.
        if (observable.isReadThrough()) {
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
    public T readObject() throws IOException {
        // When authenticated, the read runs on the calling thread. Otherwise authentication runs
        // on the FX thread and the read runs on a new daemon thread. The caller blocks in
        // future.get(), so calling this on the FX application thread while unauthenticated would
        // block forever, because the runLater task could never run.
        if (userClient == null || userClient.isAuthenticated()) {
            return read();
        }
        FutureTask<T> future = new FutureTask<>(this::read);
        Platform.runLater(() -> userClient.authenticate(
                user -> {
                    Thread t = new Thread(future);
                    t.setDaemon(true);
                    t.start();
                },
                message -> future.cancel(true)));
        // A failed authentication cancels the future, so get() throws; this is logged and null is
        // returned. An I/O error of the read itself is passed on.
        T result = null;
        try {
            result = future.get();
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Retrieving from future timed out.", e);
        }
        return result;
    }

    /**
     * The data source is created on first use and reused by later calls.
     */
    protected IODataSource getIODataSource() throws IOException {
        if (inputDataSource == null) {
            if (operationMode == OperationMode.LOCAL_ONLY) {
                createFileDataSource();
            } else {
                createRestDataSource();
            }
        }
        return inputDataSource;
    }

    private static JsonReader createJsonReader(InputStream input) throws IOException {
        return input == null ? null : Json.createReader(new InputStreamReader(input, "UTF-8"));
    }

    private T read() throws IOException {
        T result = null;
        JsonString jsonString = null;
        try (JsonReader reader = createJsonReader(getIODataSource().getInputStream())) {
            if (reader != null) {
                JsonObject jsonObject = reader.readObject();
                // An object without "uid" gives null instead of an error. A missing "payload"
                // throws here, and that is logged as an invalid response.
                if (jsonObject.containsKey("uid")) {
                    jsonString = jsonObject.getJsonString("payload");
                    result = observable.getMetadata().deserialize(jsonString.getString());
                }
            }
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Invalid response or payload: " + jsonString, ex);
        }
        return result;
    }
}
