/*
 * Keeps one server-sent-events connection per CloudLink host and routes the events read from it to
 * registered observable lists and objects. Callers put lists and objects into concurrent maps,
 * then call getSseIdentifier. On its first call it starts a daemon thread and blocks until a
 * register event supplies an identifier or the timeout expires. The thread posts a JSON summary of
 * the registered lists and objects to the SSE endpoint and reads event lines. Each handler
 * consumes its own data lines and applies changes on the JavaFX application thread. When the
 * stream ends or fails, the thread reconnects after a capped exponential backoff.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.data.function.GluonObservableAsyncFunctionListImpl;
import com.gluonhq.impl.cloudlink.client.data.function.GluonObservableRemoteFunctionChunkedListImpl;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadata;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadataString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonReaderFactory;

public class IncomingSseProcessor {

    private static final Logger LOGGER = Logger.getLogger(IncomingSseProcessor.class.getName());

    /**
     * Upper bound in milliseconds for the reconnect wait. With 100 * 2^n, nine failures give 51200
     * ms, and ten give 102400 ms, which is cut to this value.
     */
    private static final long MAX_WAIT_TIME = 60000;

    /**
     * Cache keyed only by the configuration's host string. It is guarded by the synchronized
     * getInstance rather than being a concurrent map.
     */
    private static final Map<String, IncomingSseProcessor> instances = new HashMap<>();

    private final static long sseRegistrationTimeout;

    static {
        // Read once at class load, defaulting to 60000 ms. A non-numeric property makes
        // Long.parseLong throw and class initialization fail.
        sseRegistrationTimeout = Long.parseLong(System.getProperty(
                "com.gluonhq.cloudlink.client.data.sseRegistrationTimeout", "60000"));
    }

    private final JsonBuilderFactory jsonBuilderFactory = Json.createBuilderFactory(null);
    private final JsonReaderFactory jsonReaderFactory = Json.createReaderFactory(null);
    private final Map<String, GluonObservableListImpl> listMap;
    private final Map<String, GluonObservableRemoteFunctionChunkedListImpl> asyncFunctionListMap;
    /**
     * Keyed by list identifier like asyncFunctionListMap. A chunk event whose identifier is in
     * both maps is offered to both lists.
     */
    private final Map<String, GluonObservableAsyncFunctionListImpl> olderAsyncFunctionListMap = new ConcurrentHashMap<>();
    /**
     * Maps an object uid to the list that holds it. handleUpdate uses it to reach items of
     * object-read-through lists.
     */
    private final Map<String, GluonObservableListImpl> objectListMap;
    private final Map<String, GluonObservableObjectImpl> objectMap;
    private final AtomicBoolean sseThreadStarted;
    private final Thread sseThread;
    /**
     * Count of one, released by the first register event, by a 401, or when credentials are
     * invalid. Once released it stays open, so later getSseIdentifier calls return at once with
     * whatever identifier is current.
     */
    private final CountDownLatch registrationCountDown;

    /**
     * Set only by a closed event and reset at the start of each connection attempt. It is read and
     * written only on the SSE thread.
     */
    private boolean closedWithException = false;

    /**
     * Written on the SSE thread before the latch is counted down. The latch's countDown/await pair
     * orders that first write before the caller's read.
     */
    private String sseIdentifier;
    private long lastTimeSseReaderInitiated = -1;
    /**
     * Reset to zero only after a 200 stream ends without a closed event. The unconditional
     * increment that follows makes even a clean disconnect wait at least 200 ms.
     */
    private int sseConnectionFailedCount = 0;


    /**
     * A second configuration with the same host gets the first instance, so the first
     * configuration's credentials stay in use for that host.
     */
    public static synchronized IncomingSseProcessor getInstance(CloudLinkConfiguration cloudLinkConfiguration) {
        cloudLinkConfiguration.validateCredentials();
        IncomingSseProcessor sseProcessor = instances.get(cloudLinkConfiguration.getHost());
        if (sseProcessor == null) {
            sseProcessor = new IncomingSseProcessor(cloudLinkConfiguration);
            instances.put(cloudLinkConfiguration.getHost(),sseProcessor);
        }
        return sseProcessor;
    }

    /**
     * Builds the reader thread but does not start it. Starting is deferred to the first
     * getSseIdentifier call.
     */
    private IncomingSseProcessor(CloudLinkConfiguration cloudLinkConfiguration) {

        // The application thread registers while the SSE thread reads these maps.
        listMap = new ConcurrentHashMap<>();
        asyncFunctionListMap = new ConcurrentHashMap<>();
        objectListMap = new ConcurrentHashMap<>();
        objectMap = new ConcurrentHashMap<>();
        sseThreadStarted = new AtomicBoolean();
        registrationCountDown = new CountDownLatch(1);

        sseThread = new Thread("Gluon CloudLink SSE Thread") {
            @Override
            public void run() {
                // Credentials are checked once, when the thread starts. Without them the latch is
                // released at once, and getSseIdentifier returns null.
                if (cloudLinkConfiguration.hasValidCredentials()) {
                    while (true) {
                        // Marks the start of this attempt so that the time spent connected can be
                        // subtracted from the backoff wait.
                        lastTimeSseReaderInitiated = System.currentTimeMillis();
                        closedWithException = false;
                        try {
                            // Rebuilt on every attempt, so lists and objects registered since the
                            // last connection are announced on reconnect.
                            String broadcasterIds = createBroadcasterIds();
                            LOGGER.fine("broadcasterIds = " + broadcasterIds);
                            final RestClient restClient = RestClient.create()
                                    .host(cloudLinkConfiguration.getHost("data"))
                                    .path("/client/sse")
                                    .header("Cache-Control", "no-cache")
                                    .dataString(broadcasterIds)
                                    .contentType("application/json; charset=UTF-8")
                                    .connectTimeout(15000)
                                    .consumerKey(cloudLinkConfiguration.getApplicationKey())
                                    .consumerSecret(cloudLinkConfiguration.getApplicationSecret());
                            final RestDataSource dataSource = restClient.createRestDataSource();
                            LOGGER.fine("Connecting SSE reader to " + cloudLinkConfiguration.getHost());
                            final InputStream dataSourceInputStream = dataSource.getInputStream();
                            // A 401 comes back as a status, with or without a body. It stops the
                            // thread for good and releases waiters so getSseIdentifier returns
                            // null instead of timing out. Other failures retry.
                            if (dataSource.getResponseCode() == 401) {
                                LOGGER.log(Level.SEVERE,
                                        "Gluon CloudLink Error: failed to initialize connection to the Gluon CloudLink server."
                                        + " Please verify that you have correctly configured the Gluon Application credentials for"
                                        + " CloudLink Client.");
                                registrationCountDown.countDown();
                                return;
                            }
                            // A null stream falls through to the backoff and retries.
                            if (dataSourceInputStream != null) {
                                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(dataSourceInputStream))) {
                                    // Any status other than 200 or 401 is logged and retried after
                                    // the backoff.
                                    if (dataSource.getResponseCode() == 200) {
                                        LOGGER.fine("SSE reader connected successfully.");

                                        readSseEvents(bufferedReader);

                                        // readSseEvents returns when the stream ends or any
                                        // exception is caught inside it. A closed event seen
                                        // meanwhile keeps the failure count growing.
                                        if (!closedWithException) {
                                            sseConnectionFailedCount = 0;
                                        } else {
                                            LOGGER.warning("SSE reader closed unexpectedly on remote side.");
                                        }
                                    } else {
                                        LOGGER.warning(
                                            "Failed to initialize to the Gluon CloudLink server. Invalid response code returned: "
                                                + dataSource.getResponseCode());
                                    }
                                }
                            } else {
                                LOGGER.log(Level.WARNING, "DataSource InputStream was null. Retrying.");
                            }
                        } catch (IOException ex) {
                            LOGGER.log(Level.SEVERE, "Exception while initializing incoming sse processor.", ex);
                        }

                        // Counted on every pass, including after a clean end of stream.
                        sseConnectionFailedCount++;

                        // Example: three failures give 100 * 2^3 = 800 ms. If the attempt lasted
                        // 300 ms, the thread sleeps 500 ms. If it lasted over 800 ms, it
                        // reconnects without sleeping.
                        long timeSinceLastInitiation = System.currentTimeMillis() - lastTimeSseReaderInitiated;
                        // exponential backoff, capped at MAX_WAIT_TIME
                        long retryWaitTime = (sseConnectionFailedCount == 0 ? 0 : (long) (100 * Math.pow(2, sseConnectionFailedCount)));
                        long waitTime = Math.min(retryWaitTime, MAX_WAIT_TIME);
                        if (waitTime - timeSinceLastInitiation > 0) {
                            long sleepTime = waitTime - timeSinceLastInitiation;
                            LOGGER.log(Level.INFO, "SSE Reader disconnected, reestablising connection in " + sleepTime + "ms");
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException ex) {
                                LOGGER.log(Level.WARNING, "SSE Thread wait interrupted.");
                            }
                        }
                        LOGGER.log(Level.INFO, "SSE Reader disconnected, reestablising connection now.");
                    }
                } else {
                    LOGGER.log(Level.WARNING, "SSE Processor initialized with empty Gluon Application credentials.");
                    registrationCountDown.countDown();
                }
            }
        };
        // Daemon, so the reader thread does not keep the JVM alive on exit.
        sseThread.setDaemon(true);

    }

    /**
     * Blocks the caller for up to sseRegistrationTimeout ms. compareAndSet starts the thread
     * exactly once, even under concurrent calls. Returns null when the latch was released by a 401
     * or by invalid credentials, and turns both a timeout and an interrupt into IOException.
     */
    public String getSseIdentifier() throws IOException {
        if (sseThreadStarted.compareAndSet(false, true)) {
            sseThread.start();
        }

        try {
            if (!registrationCountDown.await(sseRegistrationTimeout, TimeUnit.MILLISECONDS)) {
                throw new IOException("SSE Registration timed out. Try again later.");
            }
        } catch (InterruptedException e) {
            throw new IOException("SSE Registration timed out. Try again later.");
        }
        return this.sseIdentifier;
    }

    /**
     * A duplicate identifier replaces the earlier list. Handlers read these maps live, but the
     * server learns of new entries only on the next connection.
     */
    public void registerList(GluonObservableListImpl list) {
        listMap.put(list.getIdentifier(), list);
    }

    public void registerList(GluonObservableRemoteFunctionChunkedListImpl list) {
        asyncFunctionListMap.put(list.getIdentifier(), list);
    }

    public void registerList(GluonObservableAsyncFunctionListImpl list) {
        olderAsyncFunctionListMap.put(list.getIdentifier(), list);
    }

    /**
     * Normally filled by handleAdd for object-read-through lists. It can also be set directly so
     * that update events for that uid reach the list's item.
     */
    public void registerObjectFromList(String identifier, GluonObservableListImpl list) {
        objectListMap.put(identifier, list);
    }

    public void unregisterObjectFromList(String identifier) {
        objectListMap.remove(identifier);
    }

    public void registerObject(GluonObservableObjectImpl object) {
        objectMap.put(object.getIdentifier(), object);
    }

    public void unregisterObject(String identifier) {
        objectMap.remove(identifier);
    }

    /**
     * Example: one list "a" with list read-through on and object read-through off, plus object
     * "o1", gives {"lists":[{"id":"a","lrt":true,"ort":false}],"objects":["o1"]}. Empty maps give
     * {}. Async function lists and objectListMap entries are not included.
     */
    private String createBroadcasterIds() {
        final JsonObjectBuilder broadcasters = jsonBuilderFactory.createObjectBuilder();

        if (!listMap.isEmpty()) {
            JsonArrayBuilder broadcasterLists = jsonBuilderFactory.createArrayBuilder();
            for (Map.Entry<String, GluonObservableListImpl> entry : listMap.entrySet()) {
                String identifier = entry.getKey();
                GluonObservableListImpl list = entry.getValue();
                broadcasterLists.add(jsonBuilderFactory.createObjectBuilder().add("id", identifier)
                        .add("lrt", list.isListReadThrough())
                        .add("ort", list.isObjectReadThrough())
                );
            }
            broadcasters.add("lists", broadcasterLists);
        }

        if (!objectMap.isEmpty()) {
            JsonArrayBuilder broadcasterObjects = jsonBuilderFactory.createArrayBuilder();
            for (String identifier : objectMap.keySet()) {
                broadcasterObjects.add(identifier);
            }
            broadcasters.add("objects", broadcasterObjects);
        }

        return broadcasters.build().toString();
    }

    /**
     * Lines not starting with "event" are skipped unless a handler has already consumed them. Any
     * exception, including one thrown by a handler, ends this connection and returns control to
     * the reconnect loop.
     */
    private void readSseEvents(final BufferedReader reader) {
        LOGGER.info("SSE Thread started");
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                LOGGER.info("reading line: " + line);

                if (line.startsWith("event")) {
                    handleEvent(reader, line);
                }
            }
            LOGGER.warning("SSE reader no longer received input.");
        } catch (Exception ex) {
            LOGGER.warning("Exception in handling SSE message: " + ex);
            ex.printStackTrace();
        }
        LOGGER.info("SSE Thread stopped");
    }

    /**
     * Drops the six-character "event:" prefix. Handlers likewise drop the first six characters of
     * each data line. A shorter line, or a null line at end of stream, throws and ends the read
     * loop. Types are matched by prefix, and unknown types are ignored.
     */
    private void handleEvent(final BufferedReader reader, final String line) throws IOException {

        final String type = line.substring(6).trim();
        LOGGER.log(Level.INFO, "Type = {0}", type);
        if (type.startsWith("register")) {
            handleRegister(reader);
        } else if (type.startsWith("closed")) {
            handleClosed(reader);
        } else if (type.startsWith("add")) {
            handleAdd(reader);
        } else if (type.startsWith("remove")) {
            handleRemove(reader);
        } else if (type.startsWith("update")) {
            handleUpdate(reader);
        } else if (type.startsWith("delete")) {
            handleDelete(reader);
        } else if (type.startsWith("remote_function_chunk")) {
            handleRemoteFunctionChunk(reader);
        }
    }

    /**
     * A register event after a reconnect replaces the identifier, but the latch is already open
     * and does not change.
     */
    private void handleRegister(final BufferedReader reader) throws IOException {
        sseIdentifier = reader.readLine().substring(6);
        LOGGER.info("Register sseid: " + sseIdentifier);
        registrationCountDown.countDown();

    }

    /**
     * Only records the reason. The run loop then logs the unexpected close and leaves the failure
     * count unreset.
     */
    private void handleClosed(final BufferedReader reader) throws IOException {
        String reason = reader.readLine().substring(6);
        closedWithException = true;
        LOGGER.info("Connection closed unexpectedly from CloudLink Gateway with reason: " + reason);
    }

    /**
     * Expects a list identifier line, then a JSON line with payload and uid. The data line is read
     * even for unknown lists, so the stream stays aligned. Deserialization runs on the SSE thread,
     * and only the insertion is posted to the FX thread.
     */
    private void handleAdd(final BufferedReader reader) throws IOException {

        final String listIdentifier = reader.readLine().substring(6);
        final GluonObservableListImpl list = listMap.get(listIdentifier);

        LOGGER.log(Level.INFO, "add for list {0}, list = {1}", new Object[]{listIdentifier});
        LOGGER.log(Level.FINER, "before adding, list = {1}", new Object[]{list});

        final String dataLine = reader.readLine();
        if (list != null) {
            final String data = dataLine.substring(6);
            try (JsonReader jsonReader = jsonReaderFactory.createReader(new StringReader(data))) {
                final JsonObject readObject = jsonReader.readObject();
                LOGGER.log(Level.INFO, "readObject = {0}", readObject);
                final String payload = readObject.getString("payload");
                final String uid = readObject.getString("uid");

                final ListDataSkel dataSkel = new ListDataSkel<>();
                dataSkel.setOperationMode(OperationMode.CLOUD_FIRST);
                dataSkel.setUid(uid);
                dataSkel.setPayload(payload);

                // Avoids adding a second copy of an item the list already holds, as decided by
                // containsDataSkel.
                if (!list.containsDataSkel(dataSkel)) {
                    LOGGER.log(Level.INFO, "We don''t have remote {0} locally, add it.", dataSkel);
                    dataSkel.setObject(list.getMetadata().deserialize(payload));

                    Platform.runLater(() -> list.addLocalDataSkel(dataSkel));
                    if (list.isObjectReadThrough()) {
                        // Registered immediately, even though the item is added later on the FX
                        // thread, so an update arriving right after can already find its list.
                        objectListMap.put(dataSkel.getUid(), list);
                    }
                } else {
                    LOGGER.log(Level.INFO, "We already have remote {0} locally, don''t add it.", dataSkel);
                }
            }
        }
    }

    /**
     * The second line carries the uid as plain text, not JSON. The uid mapping is dropped now,
     * while removal from the list is deferred to the FX thread.
     */
    private void handleRemove(final BufferedReader reader) throws IOException {
        final String id = reader.readLine().substring(6);
        final String dataLine = reader.readLine();
        final GluonObservableListImpl list = listMap.get(id);
        LOGGER.log(Level.INFO, "remove for id {0}, proxy = {1}", new Object[]{id, list});
        if (list != null) {
            final String uid = dataLine.substring(6);
            final ListDataSkel dataSkelToRemove = new ListDataSkel<>();
            dataSkelToRemove.setOperationMode(OperationMode.CLOUD_FIRST);
            dataSkelToRemove.setUid(uid);

            Platform.runLater(() -> list.removeLocalDataSkel(dataSkelToRemove));

            if (list.isObjectReadThrough()) {
                objectListMap.remove(uid);
            }
            LOGGER.info("done removing dataskel from list");
        }
    }

    /**
     * Expects an object id line, then a JSON object. Only its first key is applied. An empty
     * object makes next() throw, ending the read loop. Standalone objects are tried first;
     * list-held objects are tried only when no local skeleton was found.
     */
    private void handleUpdate(final BufferedReader reader) throws IOException {
        final String id = reader.readLine().substring(6);
        LOGGER.log(Level.INFO, "Update field in object with id {0}.", id);

        final String dataLine = reader.readLine();
        LOGGER.log(Level.INFO, "Event.update.data = {0}", dataLine);
        final String data = dataLine.substring(6);
        try (JsonReader jsonReader = jsonReaderFactory.createReader(new StringReader(data))) {
            final JsonObject jsonObject = jsonReader.readObject();
            LOGGER.log(Level.INFO, "Event.update.json = {0}", jsonObject);
            final String key = jsonObject.keySet().iterator().next();

            DataSkel localDataSkel = null;

            // check if we're listening for object updates;
            final GluonObservableObjectImpl object = objectMap.get(id);
            LOGGER.log(Level.FINE, "Has GluonObject that listens for object changes {0}.", object);
            if (object != null) {
                localDataSkel = object.getLocalDataSkel();
                if (localDataSkel != null) {
                    final ConnectMetadata metadata = object.getMetadata();
                    // With string metadata the whole value is replaced through set on the FX
                    // thread, after the proxy value is recorded. Other metadata is changed field
                    // by field on this thread.
                    if (metadata instanceof ConnectMetadataString) {
                        Object newValue = metadata.deserializeField(key, jsonObject);
                        localDataSkel.setProxyValue(key, newValue);
                        Platform.runLater(() -> object.set(newValue));
                    } else {
                        applySseUpdate(key, jsonObject, localDataSkel, metadata);
                    }
                }
            }

            if (localDataSkel == null) {
                // check if we're perhaps listening for an object in a list.
                final GluonObservableListImpl list = objectListMap.get(id);
                LOGGER.log(Level.FINE, "Has GluonList that listens for object changes {0}.", list);
                if (list != null) {
                    localDataSkel = list.getDataSkelByUid(id);
                    if (localDataSkel != null) {
                        applySseUpdate(key, jsonObject, localDataSkel, list.getMetadata());
                    }
                }
            }
        }
    }

    /**
     * The data line is read only to keep the stream aligned. Only standalone objects are handled.
     * Unregistering first makes later events for the id find nothing.
     */
    private void handleDelete(final BufferedReader reader) throws IOException {
        final String id = reader.readLine().substring(6);
        LOGGER.log(Level.INFO, "Delete object with id {0}.", id);
        final String dataLine = reader.readLine();
        LOGGER.log(Level.INFO, "Event.delete.data = {0}", dataLine);

            // check if we're listening for object updates;
            final GluonObservableObjectImpl object = objectMap.get(id);
            LOGGER.log(Level.FINE, "Has GluonObject that listens for object changes {0}.", object);
            if (object != null) {
                unregisterObject(id);

                Platform.runLater(() -> {
                    object.set(null);
                    object.setState(ConnectState.REMOVED);
                    object.setException(null);
                });

            }
    }

    /**
     * The data is passed through as raw text. The same identifier is looked up in both
     * chunked-list maps, and each list found receives the chunk.
     */
    private void handleRemoteFunctionChunk(final BufferedReader reader) throws IOException {
        final String listIdentifier = reader.readLine().substring(6);
        final GluonObservableRemoteFunctionChunkedListImpl list = asyncFunctionListMap.get(listIdentifier);

        LOGGER.log(Level.INFO, "add chunk for list {0}, list = {1}", new Object[]{listIdentifier});
        LOGGER.log(Level.FINER, "before adding chunk, list = {1}", new Object[]{list});

        final String dataLine = reader.readLine();
        if (list != null) {
            final String data = dataLine.substring(6);

            Platform.runLater(() -> list.offerChunk(data));
        }
        final GluonObservableAsyncFunctionListImpl olderList = olderAsyncFunctionListMap.get(listIdentifier);
        if (olderList != null) {
            Platform.runLater(() -> olderList.offerChunk(dataLine.substring(6)));
        }
    }

    /**
     * The proxy value is set before the object changes. The change listeners in ListDataSkel and
     * ObjectDataSkel compare new values against the proxy, so a server-sent value is not sent back
     * as a local edit.
     */
    private void applySseUpdate(String key, JsonObject update, DataSkel dataSkel, ConnectMetadata metadata) {
        dataSkel.setProxyValue(key, metadata.deserializeField(key, update));
        metadata.addToObject(key, update, dataSkel.getObject());
    }

}
