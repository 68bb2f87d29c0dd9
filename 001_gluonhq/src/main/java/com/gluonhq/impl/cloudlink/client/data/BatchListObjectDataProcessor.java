/*
 * Keeps a local JSON file for one list in step with queued removals, additions and updates, each
 * keyed by the element's uid. Callers queue changes with remove, add and update, then call
 * process, which hands the work to a shared single background thread and returns at once. That job
 * reads the file, creating it with an empty payload array if needed, and builds a new payload
 * array from its entries and the queued changes. It then writes the new array back over the file.
 * The queues are filled by the caller's thread and read and drained by the worker, so queueing
 * should end before process is called.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.impl.cloudlink.client.PrivateStorage;
import com.gluonhq.impl.cloudlink.client.data.metadata.SerializationUtils;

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
    
    private static final Logger LOGGER = Logger.getLogger(BatchListObjectDataProcessor.class.getName());
    private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);
    private static final JsonReaderFactory readerFactory = Json.createReaderFactory(null);
    private static final JsonWriterFactory writerFactory = Json.createWriterFactory(null);

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger(0);
    /**
     * One pool thread is shared by every instance, so process jobs from all lists run one at a
     * time in the order they were submitted. Two jobs therefore never rewrite a file at the same
     * moment. The threads are daemons, so they do not keep the JVM alive, and their name suffixes
     * count up from 0.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(1, 
            (Runnable r) -> {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setName("BatchListObjectDataProcessor-" + THREAD_NUMBER.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            });

    private GluonObservableListImpl<E> observableList;
    
    /**
     * Only contains is used on this list, so queueing the same uid more than once has the same
     * effect as queueing it once.
     */
    private final List<String> toRemove = new ArrayList<>();
    /**
     * Both maps are keyed by uid, so a later call for the same uid replaces the skel queued
     * earlier. Insertion order sets the order in which entries missing from the file are appended.
     */
    private final Map<String, ListDataSkel<E>> toAdd = new LinkedHashMap<>();
    private final Map<String, ListDataSkel<E>> toUpdate = new LinkedHashMap<>();

    public BatchListObjectDataProcessor(GluonObservableListImpl<E> observableList){
        this.observableList = observableList;
    }
    
    public void remove(ListDataSkel<E> skel){
        toRemove.add(skel.getUid());
    }
    
    public void add(ListDataSkel<E> skel){
        toAdd.put(skel.getUid(),skel);
    }
    
    public void update(ListDataSkel<E> skel){
        toUpdate.put(skel.getUid(),skel);
    }
    
    /**
     * The caller is not blocked. The worker reads the queues and removes add and update entries as
     * it matches them; toRemove is not cleared here.
     */
    public void process(){
        executorService.execute(() -> {
            try {
                FileDataSource fileDataSource = createListDataSource();
                if (fileDataSource != null) {
                    
                    // Create new json object
                    JsonArrayBuilder newItemsArray = builderFactory.createArrayBuilder();
                    
                    // Read list object
                    try (JsonReader reader = readerFactory.createReader(new InputStreamReader(fileDataSource.getInputStream(), "UTF-8"));){
                        JsonObject jsonObject = reader.readObject();
                        JsonArray jsonArray = jsonObject.getJsonArray(DataSkel.PROTOCOL_KEY_PAYLOAD);
                        // If the file holds no payload array, newItemsArray stays empty and the
                        // write below stores an empty payload.
                        if(jsonArray != null){

                            for(JsonObject obj : jsonArray.getValuesAs(JsonObject.class)){
                                String uid = obj.getString(DataSkel.PROTOCOL_KEY_UID);
                                // if toRemove then skip (continue)
                                if(toRemove.contains(uid)){
                                    continue;
                                }
                                // if toAdd then take from toAdd and add to newItemsArray
                                else if(toAdd.containsKey(uid)){
                                    // Removing the uid from the map leaves only uids that are
                                    // absent from the file for the two appending loops below.
                                    ListDataSkel<E> skel = toAdd.remove(uid);
                                    JsonObject newObj = builderFactory
                                            .createObjectBuilder()
                                            .add(DataSkel.PROTOCOL_KEY_PAYLOAD, SerializationUtils.serializeToString(observableList.getMetadata().serialize(skel.getObject())))
                                            .add(DataSkel.PROTOCOL_KEY_UID, uid)
                                            .build();
                                    newItemsArray.add(newObj);
                                }
                                // if toUpdate then take from toUpdate and add to newItemsArray
                                else if(toUpdate.containsKey(uid)){
                                    ListDataSkel<E> skel = toUpdate.remove(uid);
                                    JsonObject newObj = builderFactory
                                                            .createObjectBuilder()
                                                            .add(DataSkel.PROTOCOL_KEY_PAYLOAD, SerializationUtils.serializeToString(observableList.getMetadata().serialize(skel.getObject())))
                                                            .add(DataSkel.PROTOCOL_KEY_UID, uid)
                                                            .build();
                                    newItemsArray.add(newObj);
                                }
                                // else then add to newItemsArray
                                else{
                                    newItemsArray.add(obj);
                                }
                            }
                            
                            // process all items that are toAdd & toUpdate but not in local list object
                            for(Map.Entry<String,ListDataSkel<E>> skel : toAdd.entrySet()){
                                JsonObject newObj = builderFactory
                                        .createObjectBuilder()
                                        .add(DataSkel.PROTOCOL_KEY_PAYLOAD, SerializationUtils.serializeToString(observableList.getMetadata().serialize(skel.getValue().getObject())))
                                        .add(DataSkel.PROTOCOL_KEY_UID, skel.getKey())
                                        .build();
                                newItemsArray.add(newObj);
                            }
                            for(Map.Entry<String,ListDataSkel<E>> skel : toUpdate.entrySet()){
                                JsonObject newObj = builderFactory
                                        .createObjectBuilder()
                                        .add(DataSkel.PROTOCOL_KEY_PAYLOAD, SerializationUtils.serializeToString(observableList.getMetadata().serialize(skel.getValue().getObject())))
                                        .add(DataSkel.PROTOCOL_KEY_UID, skel.getKey())
                                        .build();
                                newItemsArray.add(newObj);
                            }
                        }
                    }

                    // Write the list object
                    try (JsonWriter writer = writerFactory.createWriter(new OutputStreamWriter(fileDataSource.getOutputStream(), "UTF-8"))){
                        writer.write(builderFactory.createObjectBuilder().add(DataSkel.PROTOCOL_KEY_PAYLOAD, newItemsArray).build());
                    }
                }
            } catch (Exception e) {
                // Failures are only logged; the queued changes are not retried.
                LOGGER.log(Level.SEVERE, "Failed to process list " + observableList.getIdentifier(), e);
            }
        });
    }
    
    /**
     * The file is named by the list identifier inside private storage. On first use it is seeded
     * with an empty payload array. On an IOException this returns null, which process treats as
     * nothing to do.
     */
    private FileDataSource createListDataSource() {
        try {

            File listContent = new File(PrivateStorage.get(), observableList.getIdentifier());
            // createNewFile returns false if the file appeared in the meantime; the seeding write
            // is then skipped and the existing content is kept.
            if (!listContent.exists() && listContent.createNewFile()) {
                JsonObject initialListObject
                        = builderFactory.createObjectBuilder()
                        .add(DataSkel.PROTOCOL_KEY_PAYLOAD, builderFactory.createArrayBuilder())
                        .build();

                try (JsonWriter writer = writerFactory.createWriter(new OutputStreamWriter(new FileOutputStream(listContent), "UTF-8"));) {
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
