/*
 * Batches pending removals, additions and updates for one list's elements, keyed by uid, and
 * writes them to that list's JSON file in device private storage. Callers queue skels with remove,
 * add and update, then call process, which runs on a shared pool of five daemon threads. The
 * worker reads the stored {payload: [...]} object, merges the queued changes into a new array, and
 * rewrites the same file. The file is named after the list identifier and is created with an empty
 * payload array when it is missing. Failures are logged and do not reach the caller.
 */
package com.gluonhq.impl.connect.gluoncloud;

import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.StorageService;
import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.connect.source.IODataSource;
import com.gluonhq.impl.connect.gluoncloud.metadata.SerializationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonReaderFactory;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;

public class BatchListObjectDataProcessor<E> {
    
    /**
     * Every failure in this class is reported only through this logger.
     */
    private static final Logger LOGGER = Logger.getLogger(BatchListObjectDataProcessor.class.getName());

    private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);
    private static final JsonReaderFactory readerFactory = Json.createReaderFactory(null);
    private static final JsonWriterFactory writerFactory = Json.createWriterFactory(null);
    
    /**
     * Gives each pool thread a distinct numeric suffix for its name.
     */
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger(0);
    /**
     * One pool is shared by every instance. Its daemon threads do not keep the JVM alive, so a
     * merge still running at exit can be lost.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(5, r -> {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        t.setName("BatchListObjectDataProcessor-"+THREAD_NUMBER.getAndIncrement());
        t.setDaemon(true);
        return t;
    });
    
    static {
        // Resolved once per class load. When the service or its storage is absent, the error is
        // logged and privateStorage stays null.
        try {
            privateStorage = Services.get(StorageService.class)
                    .flatMap(StorageService::getPrivateStorage)
                    .orElseThrow(() -> new IllegalAccessException());
        } catch (IllegalAccessException ex) {
            LOGGER.log(Level.SEVERE, "Could not get private storage from device.", ex);
        }
    }

    private static File privateStorage;
    
    /**
     * Supplies the identifier that names the file and the metadata that serializes each element.
     */
    private GluonObservableListImpl<E> observableList;
    
    /**
     * Duplicates here are harmless because the list is only queried with contains.
     */
    private final List<String> toRemove = new ArrayList<>();
    /**
     * A LinkedHashMap keeps the first-insertion order of uids while a later put for the same uid
     * replaces its skel, so only the latest object per uid is written.
     */
    private final Map<String, ListDataSkel<E>> toAdd = new LinkedHashMap<>();
    private final Map<String, ListDataSkel<E>> toUpdate = new LinkedHashMap<>();
    
    public BatchListObjectDataProcessor(GluonObservableListImpl<E> observableList) {
        this.observableList = observableList;
    }
    
    /**
     * The skels are only recorded here. Nothing touches the file until process runs.
     */
    public void remove(ListDataSkel<E> skel) {
        toRemove.add(skel.getUid());
    }
    
    public void add(ListDataSkel<E> skel) {
        toAdd.put(skel.getUid(), skel);
    }
    
    public void update(ListDataSkel<E> skel) {
        toUpdate.put(skel.getUid(), skel);
    }
    
    /**
     * The merge keeps stored order. Example: stored [a,b,c], toRemove {b}, toAdd {c,d}, toUpdate
     * {a} gives [a',c',d]. Here a' and c' are replaced in place, b is dropped and d is appended. A
     * uid in both toRemove and toAdd loses its stored entry and is then appended by step 4.
     */
    @SuppressWarnings("unchecked")
    public void process() {
        executorService.execute(() -> {
            try {
                IODataSource ioDataSource = createListDataSource();
                // A null source means the file could not be prepared, and the whole batch is
                // skipped.
                if (ioDataSource != null) {
                    // Reads the stored list from {@code ioDataSource} and merges the pending changes ...
                    JsonArrayBuilder jab = builderFactory.createArrayBuilder();
                    try (JsonReader reader = readerFactory.createReader(new InputStreamReader(ioDataSource.getInputStream(), "UTF-8"))) {
                        JsonObject jsonObject = reader.readObject();
                        // When the stored object has no payload array, none of steps 1 to 5 run,
                        // and an empty payload array is written back.
                        JsonArray jsonArray = jsonObject.getJsonArray(DataSkel.PROTOCOL_KEY_PAYLOAD);
                        if (jsonArray != null) {
                            for (JsonObject candidate : jsonArray.getValuesAs(JsonObject.class)) {
                                String uid = candidate.getString(DataSkel.PROTOCOL_KEY_UID);
                                // 1. Search for objects to remove
                                if (toRemove.contains(uid)) {
                                    // we managed to find an object to remove, don't add candidate to the new array
                                } else {
                                    // 2. Search for objects to add
                                    if (toAdd.containsKey(uid)) {
                                        // Removing the uid from toAdd keeps step 4 from appending
                                        // a second copy of an element already replaced in place.
                                        ListDataSkel<E> skel = toAdd.remove(uid);
                                        JsonObject newObj = builderFactory.createObjectBuilder()
                                                .add(DataSkel.PROTOCOL_KEY_PAYLOAD, SerializationUtils.serializeToString(observableList.getMetadata().serialize(skel.getObject())))
                                                .add(DataSkel.PROTOCOL_KEY_UID, uid)
                                                .build();
                                        jab.add(newObj);
                                    } else {
                                        // 3. Search for objects to update
                                        if (toUpdate.containsKey(uid)) {
                                            // Removing the uid from toUpdate keeps step 5 from
                                            // writing the element a second time.
                                            ListDataSkel<E> skel = toUpdate.remove(uid);
                                            JsonObject newObj = builderFactory.createObjectBuilder()
                                                    .add(DataSkel.PROTOCOL_KEY_PAYLOAD, SerializationUtils.serializeToString(observableList.getMetadata().serialize(skel.getObject())))
                                                    .add(DataSkel.PROTOCOL_KEY_UID, uid)
                                                    .build();
                                            jab.add(newObj);                                    
                                        } else {
                                            // Stored entries with no pending change are copied
                                            // through untouched, still in their serialized form.
                                            jab.add(candidate);
                                        }
                                    }
                                }
                            } 

                            // 4. Append objects left to add
                            for (Map.Entry<String, ListDataSkel<E>> skel : toAdd.entrySet()) {
                                JsonObject newObj = builderFactory.createObjectBuilder()
                                        .add(DataSkel.PROTOCOL_KEY_PAYLOAD, SerializationUtils.serializeToString(observableList.getMetadata().serialize(skel.getValue().getObject())))
                                        .add(DataSkel.PROTOCOL_KEY_UID, skel.getKey())
                                        .build();
                                jab.add(newObj);
                            }

                            // 5. Append objects left to update
                            for (Map.Entry<String, ListDataSkel<E>> skel : toUpdate.entrySet()) {
                                JsonObject newObj = builderFactory.createObjectBuilder()
                                        .add(DataSkel.PROTOCOL_KEY_PAYLOAD, SerializationUtils.serializeToString(observableList.getMetadata().serialize(skel.getValue().getObject())))
                                        .add(DataSkel.PROTOCOL_KEY_UID, skel.getKey())
                                        .build();
                                jab.add(newObj);
                            } 
                        }
                    }
                    
                    // ... and writes the result back to {@code ioDataSource}
                    try (JsonWriter writer = writerFactory.createWriter(new OutputStreamWriter(ioDataSource.getOutputStream(), "UTF-8"))) {
                        writer.write(builderFactory.createObjectBuilder()
                            .add(DataSkel.PROTOCOL_KEY_PAYLOAD, jab)
                            .build());
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to process list " + observableList.getIdentifier(), e);
            }
        });
    }
    
    /**
     * Returns a file-backed source for the list identifier, creating the file first when it does
     * not exist. It returns null after logging an IOException.
     */
    private IODataSource createListDataSource() {
        try {
            File listContent = new File(privateStorage, observableList.getIdentifier());
            // The seeded {payload: []} object gives process a readable JSON object on first use.
            if (!listContent.exists() && listContent.createNewFile()) {
                // new file created, write initial empty JsonArray object
                JsonObject initialListObject  = builderFactory.createObjectBuilder()
                    .add(DataSkel.PROTOCOL_KEY_PAYLOAD, builderFactory.createArrayBuilder())
                    .build();
                try (JsonWriter writer = writerFactory.createWriter(new OutputStreamWriter(new FileOutputStream(listContent), "UTF-8"))) {
                    writer.writeObject(initialListObject);
                }
            }
            return new FileDataSource(listContent);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return null;
        }
    }
    
}
