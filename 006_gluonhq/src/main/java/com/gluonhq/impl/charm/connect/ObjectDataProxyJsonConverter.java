/*
 * Reads one JSON object with a "uid" string and a "payload" string. It deserializes the payload
 * through the metadata and returns it wrapped in an ObjectDataProxy carrying that uid. Any failure
 * returns null.
 */
package com.gluonhq.impl.charm.connect;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonObject;
import javax.json.JsonString;

public class ObjectDataProxyJsonConverter<U> extends DataProxyJsonConverter<U, ObjectDataProxy<U>> {

    private static final Logger LOGGER = Logger.getLogger(ObjectDataProxyJsonConverter.class.getName());

    public ObjectDataProxyJsonConverter(CharmConnectMetadata<U> metadata) {
        super(metadata);
    }

    @Override
    public ObjectDataProxy<U> get() {
        // Declared outside the try so the catch block can log it; it is still null if reading
        // failed first.
        JsonString payload = null;
        try {
            JsonObject readObject = reader.readObject();
            // A response without "uid" returns null without logging anything.
            if (!readObject.containsKey("uid")) {
                return null;
            }
            String uid = readObject.getString("uid");
            payload = readObject.getJsonString("payload");
            U object = getMetadata().deserialize(payload.getString());
            ObjectDataProxy<U> objectDataProxy = new ObjectDataProxy<>(object);
            objectDataProxy.setUid(uid);
            return objectDataProxy;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Invalid response or payload: " + payload, e);
            return null;
        } finally {
            // The reader is closed whether get() returns a proxy, returns early, or fails.
            if (reader != null) {
                reader.close();
            }
        }
    }

}
