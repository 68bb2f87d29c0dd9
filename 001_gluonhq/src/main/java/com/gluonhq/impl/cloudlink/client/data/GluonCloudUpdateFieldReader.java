/*
 * Sends one changed field of an object, stored alone or as an item of a list, to the store chosen
 * by the operation mode. Each constructor captures the identifiers, the object and its metadata,
 * then builds the data source right away, so the REST form parameters hold the field value as it
 * was at construction. readObject carries out the update. In cloud modes it opens and discards the
 * response of a POST. In LOCAL_ONLY mode it rewrites the stored JSON file with the whole object
 * serialized again. The Void result is always null and only signals that the step ran.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.ObjectDataReader;
import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.connect.source.IODataSource;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.PrivateStorage;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadata;
import com.gluonhq.impl.cloudlink.client.data.metadata.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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

public class GluonCloudUpdateFieldReader<T> implements ObjectDataReader<Void> {

    private static final Logger LOGGER = Logger.getLogger(GluonCloudUpdateFieldReader.class.getName());

    private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);
    private static final JsonReaderFactory readerFactory = Json.createReaderFactory(null);
    private static final JsonWriterFactory writerFactory = Json.createWriterFactory(null);

    private final CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();
    private final OperationMode operationMode;
    private final String fieldName;
    private final T object;

    /**
     * Uid of the updated object; in the list case it is matched against the "uid" entries of the
     * stored list file.
     */
    private final String objectIdentifier;
    /**
     * Null marks the standalone-object case, and both data-source building and the local rewrite
     * branch on it.
     */
    private final String listIdentifier;

    private final ConnectMetadata<T> metadata;
    /**
     * Null when LOCAL_ONLY finds no stored file, and for any mode createDataSource does not
     * handle; readObject then writes nothing in that mode.
     */
    private final IODataSource dataSource;

    /**
     * Identifier, current value and metadata are read from the observable once, so a later set on
     * it does not change what this reader sends.
     */
    public GluonCloudUpdateFieldReader(String fieldName, GluonObservableObjectImpl<T> observable, OperationMode operationMode) {
        this.fieldName = fieldName;

        this.operationMode = operationMode;
        this.objectIdentifier = observable.getIdentifier();
        this.object = observable.get();
        this.listIdentifier = null;
        this.metadata = observable.getMetadata();

        this.dataSource = createDataSource();
    }

    /**
     * List-item case: the caller supplies the item and its uid, while the list supplies its own
     * identifier and the metadata.
     */
    public GluonCloudUpdateFieldReader(String fieldName, GluonObservableListImpl<T> list,
                                       T object, String objectIdentifier, OperationMode operationMode) {
        this.fieldName = fieldName;

        this.operationMode = operationMode;
        this.objectIdentifier = objectIdentifier;
        this.object = object;
        this.listIdentifier = list.getIdentifier();
        this.metadata = list.getMetadata();

        this.dataSource = createDataSource();
    }

    @Override
    public GluonObservableObject<Void> newGluonObservableObject() {
        // Always a fresh, empty observable, since readObject produces no value to put in it.
        return new GluonObservableObject<>();
    }

    /**
     * CLOUD_ONLY and CLOUD_FIRST go to REST, LOCAL_ONLY to the private file, and any other mode
     * gets no source.
     */
    private IODataSource createDataSource() {
        switch (operationMode) {
            case CLOUD_ONLY:
            case CLOUD_FIRST:
                return createRestDataSource();
            case LOCAL_ONLY:
                return createLocalDataSource();
            default:
                return null;
        }
    }

    private IODataSource createRestDataSource() {
        final RestDataSource restDataSource = new RestDataSource();
        restDataSource.setHost(cloudLinkConfiguration.getHost("data"));
        restDataSource.setConsumerKey(cloudLinkConfiguration.getApplicationKey());
        restDataSource.setConsumerSecret(cloudLinkConfiguration.getApplicationSecret());

        // form params

        restDataSource.setMethod("POST");
        restDataSource.setPath("/client/updateField");

        // For example, objectIdentifier "abc" and fieldName "name" give the identifier "abc/name".
        String fieldIdentifier = objectIdentifier + "/" + fieldName;
        restDataSource.addFormParam("identifier", fieldIdentifier);
        restDataSource.addFormParam("objectIdentifier", objectIdentifier);
        if (listIdentifier != null) {
            restDataSource.addFormParam("listIdentifier", listIdentifier);
        }
        // Only the named field is serialized, and only here in the constructor, so a change made
        // after construction is not sent.
        restDataSource.addFormParam("target", SerializationUtils.serializeToString(metadata.serializeField(fieldName, object)));

        // query params

        restDataSource.addQueryParam("accept-encoding", "gzip");

        return restDataSource;
    }

    /**
     * A list is stored as one file named after the list identifier, and a standalone object as a
     * file named after its own identifier, both under PrivateStorage.
     */
    private IODataSource createLocalDataSource() {
        if (listIdentifier != null) {
            final File listContent = new File(PrivateStorage.get(), listIdentifier);

            if (listContent.exists()) {
                return new FileDataSource(listContent);
            }
        } else {
            final File objectContent = new File(PrivateStorage.get(), objectIdentifier);

            if (objectContent.exists()) {
                return new FileDataSource(objectContent);
            }
        }
        return null;
    }

    @Override
    public Void readObject() {
        switch (operationMode) {
            case CLOUD_ONLY:
            case CLOUD_FIRST:
                // The response body is not used. Try-with-resources closes it, and an IOException
                // is logged, not thrown, so the caller gets null either way.
                try (final InputStream input = dataSource.getInputStream()) {
                    LOGGER.log(Level.FINE, "Ignoring response from input source.");
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, "Exception while reading input stream.", ex);
                }
                break;
            case LOCAL_ONLY:
                // No stored file means there is nothing to update locally, so the step is skipped
                // without a log entry.
                if (dataSource != null) {
                    if (listIdentifier != null) {
                        // Collects the items in their file order, with the matching one replaced.
                        final JsonArrayBuilder newItemsArray = builderFactory.createArrayBuilder();

                        try (final JsonReader reader = readerFactory.createReader(
                                new InputStreamReader(dataSource.getInputStream(), "UTF-8"))) {
                            final JsonObject listObject = reader.readObject();

                            final JsonArray itemsArray = listObject.getJsonArray("payload");

                            // If "payload" is absent, newItemsArray stays empty and the file is
                            // rewritten as {"payload":[]}. A failed read leaves the file as it is.
                            if (itemsArray != null) {
                                for (JsonObject jsonObject : itemsArray.getValuesAs(JsonObject.class)) {
                                    // The matching item gets the whole object serialized again,
                                    // not only the field. For items [{"uid":"a"},{"uid":"b"}] and
                                    // objectIdentifier "b", "a" is copied as is and "b" becomes
                                    // {"uid":"b","payload":"..."}, with the payload held as a
                                    // string.
                                    if (jsonObject.getString("uid").equals(objectIdentifier)) {
                                        final JsonObject objectPayload = builderFactory.createObjectBuilder()
                                                                                        .add("uid", objectIdentifier)
                                                                                        .add("payload", SerializationUtils.serializeToString(metadata.serialize(object)))
                                                                                        .build();
                                        newItemsArray.add(objectPayload);
                                    } else {
                                        newItemsArray.add(jsonObject);
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            LOGGER.log(Level.WARNING, "Exception while reading input stream.", ex);
                            // Returning here skips the write, so an unreadable file is not
                            // overwritten with a partial array.
                            return null;
                        }
                        // The reader is already closed by its try-with-resources, so the same file
                        // is reopened for output only after reading ends.
                        try (final JsonWriter writer = writerFactory.createWriter(
                                new OutputStreamWriter(dataSource.getOutputStream(), "UTF-8"))) {
                            writer.write(builderFactory.createObjectBuilder().add("payload", newItemsArray).build());
                        } catch (IOException ex) {
                            LOGGER.log(Level.WARNING, "Exception while writing output stream.", ex);
                        }
                    } else {
                        // A standalone object file holds a single JSON object with "payload" and
                        // "uid" and is replaced whole.
                        final JsonObject objectPayload = Json.createObjectBuilder()
                                .add("payload", SerializationUtils.serializeToString(metadata.serialize(object)))
                                .add("uid", objectIdentifier)
                                .build();
                        try (final JsonWriter writer = writerFactory.createWriter(
                                new OutputStreamWriter(dataSource.getOutputStream(), "UTF-8"))) {
                            writer.write(objectPayload);
                        } catch (IOException ex) {
                            LOGGER.log(Level.WARNING, "Exception while writing output stream.", ex);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return null;
    }

}
