package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.connect.source.IODataSource;
import com.gluonhq.impl.cloudlink.client.PrivateStorage;
import com.gluonhq.impl.cloudlink.client.data.metadata.SerializationUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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

/**
 * This is a helper class for writing local objects to the devices private storage.
 */
class GluonCloudLocalObjectDataWriter {

    private static final Logger LOGGER = Logger.getLogger(GluonCloudLocalObjectDataWriter.class.getName());

    private final static JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);
    private final static JsonReaderFactory readerFactory = Json.createReaderFactory(null);
    private final static JsonWriterFactory writerFactory = Json.createWriterFactory(null);

    /**
     * One thread runs all of this instance's writes one at a time, in the order they were
     * submitted. So the read-modify-write in updateList never overlaps with another update. The
     * thread is a daemon, so any writes still queued are dropped when the JVM exits.
     */
    private ExecutorService executorService =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "LocalDataWriter");
                t.setDaemon(true);
                return t;
            });

    private enum ListUpdateType { ADD, UPDATE, REMOVE };

    /**
     * Stores a description of the gluonObservableObject in the private storage
     * under a unique identifier.
     *
     * @param <T> The object type
     * @param gluonObservableObject The GluonObservableObjectImpl
     * @param object The object to add
     * @param dataSource The datasource
     */
    <T> void storeObject(final GluonObservableObjectImpl<T> gluonObservableObject, final T object,
                         final IODataSource dataSource) {
        // The object is serialized here on the calling thread, before the write is queued. Changes
        // made to the object later are not written.
        final JsonObject objectPayload = Json.createObjectBuilder()
                .add("payload", SerializationUtils.serializeToString(gluonObservableObject.getMetadata().serialize(object)))
                .add("uid", gluonObservableObject.getIdentifier())
                .build();
        executorService.execute(() -> {
            // An I/O failure is only logged; the caller has already returned and is never told.
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(dataSource.getOutputStream(), "UTF-8"))) {
                writer.write(objectPayload.toString());
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, null, ex);
            }
        });
    }

    /**
     * Adds an element to the local representing the given list.
     *
     * @param listIdentifier The list identifier
     * @param gluonObservableObject The observable object that provides the identifier
     * @param object The object
     * @param <T> The object type
     */
    <T> void addToList(final String listIdentifier, final GluonObservableObjectImpl<T> gluonObservableObject,
                       final T object) {
        updateList(listIdentifier, gluonObservableObject, object, ListUpdateType.ADD);
    }

    /**
     * Updates an existing object in the local representing the given list.
     *
     * @param listIdentifier The list identifier
     * @param gluonObservableObject The observable object that provides the identifier
     * @param object The object
     * @param <T> The object type
     */
    <T> void updateInList(String listIdentifier, final GluonObservableObjectImpl<T> gluonObservableObject,
                          final T object) {
        updateList(listIdentifier, gluonObservableObject, object, ListUpdateType.UPDATE);
    }

    /**
     * Removes an existing object from the local representing the given list.
     *
     * @param listIdentifier The list identifier
     * @param gluonObservableObject The item to remove
     * @param <T> The object type
     */
    <T> void removeFromList(String listIdentifier, final GluonObservableObjectImpl<T> gluonObservableObject) {
        updateList(listIdentifier, gluonObservableObject, null, ListUpdateType.REMOVE);
    }

    /**
     * Reads the whole list file, rebuilds its "payload" array and writes it back. The stored shape
     * is {"payload":[{"payload":"...","uid":"..."}, ...]}.
     */
    private <T> void updateList(final String listIdentifier, final GluonObservableObjectImpl<T> gluonObservableObject,
                                final T object, final ListUpdateType updateType) {
        executorService.execute(() -> {
            try {
                IODataSource ioDataSource = createListDataSource(listIdentifier);
                if (ioDataSource != null) {
                    JsonArrayBuilder newItemsArray = builderFactory.createArrayBuilder();
                    try (final JsonReader reader = readerFactory.createReader(
                            new InputStreamReader(ioDataSource.getInputStream(), "UTF-8"))) {
                        JsonObject jsonObject = reader.readObject();
                        JsonArray jsonArray = jsonObject.getJsonArray("payload");
                        // A file without a "payload" array counts as an empty list.
                        if (jsonArray != null) {
                            for (JsonObject entry : jsonArray.getValuesAs(JsonObject.class)) {
                                // ADD keeps every entry, so adding a uid that is already stored
                                // gives two entries. UPDATE and REMOVE drop every entry with this
                                // uid, and UPDATE then appends the new entry, so an updated
                                // element moves to the end. An entry with no "uid" makes getString
                                // throw, and the file is then left unwritten.
                                if ((updateType == ListUpdateType.ADD) ||
                                        (!entry.getString("uid").equals(gluonObservableObject.getIdentifier()))) {
                                    newItemsArray.add(entry);
                                }
                            }
                        }

                        // Add/update adds the given object to the stored list:
                        if (updateType != ListUpdateType.REMOVE) {
                            JsonObject newObj = builderFactory.createObjectBuilder()
                                    .add("payload", SerializationUtils.serializeToString(gluonObservableObject.getMetadata().serialize(object)))
                                    .add("uid", gluonObservableObject.getIdentifier())
                                    .build();
                            newItemsArray.add(newObj);
                        }
                    }
                    // Writing starts only after the reader's try block has closed the input
                    // stream, so the file is never read and overwritten at once.
                    try (final JsonWriter writer = writerFactory.createWriter(
                            new OutputStreamWriter(ioDataSource.getOutputStream(), "UTF-8"))) {
                        writer.write(builderFactory.createObjectBuilder()
                                .add("payload", newItemsArray)
                                .build());
                    }
                }
            } catch (Exception e) {
                // Every failure ends here and is only logged.
                LOGGER.log(Level.SEVERE, "Failed to completely add object " +
                        gluonObservableObject.getIdentifier() + " to list " + listIdentifier, e);
            }
        });
    }

    /**
     * The file is filled with {"payload":[]} only when this call creates it. Returns null on
     * IOException, and updateList then skips the update.
     */
    private IODataSource createListDataSource(final String listIdentifier) {
        try {
            File listContent = new File(PrivateStorage.get(), listIdentifier);
            if (!listContent.exists() && listContent.createNewFile()) {
                JsonObject initialListObject = builderFactory.createObjectBuilder()
                        .add("payload", builderFactory.createArrayBuilder())
                        .build();
                try (JsonWriter writer = writerFactory.createWriter(
                        new OutputStreamWriter(new FileOutputStream(listContent), "UTF-8"))) {
                    writer.writeObject(initialListObject);
                }
            }
            return new FileDataSource(listContent);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
