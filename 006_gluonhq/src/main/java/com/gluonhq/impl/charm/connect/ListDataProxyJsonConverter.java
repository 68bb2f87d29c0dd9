/*
 * Turns a JSON object whose "payload" array holds entries with string "uid" and "payload" fields
 * into a ListDataProxy. Each entry's payload string is deserialized with the owning list's
 * metadata. The resulting element and its skeleton are appended to two parallel lists on the
 * proxy.
 */
package com.gluonhq.impl.charm.connect;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class ListDataProxyJsonConverter<U> extends DataProxyJsonConverter<U, ListDataProxy> {

    private CharmObservableListImpl<U> list;

    public ListDataProxyJsonConverter(CharmObservableListImpl<U> list) {
        super(list.getMetadata());
        this.list = list;
    }

    @Override
    public ListDataProxy get() {
        try {
            ListDataProxy answer = new ListDataProxy<>();
            JsonObject readObject = reader.readObject();
            JsonArray payloadArray = readObject.getJsonArray("payload");
            ObservableList<U> payloadList = FXCollections.observableArrayList();
            ObservableList<ListDataSkel<U>> rawList = FXCollections.observableArrayList();
            // The lists are attached before filling, so the proxy sees every element added below.
            answer.setPayload(payloadList);
            answer.setRawList(rawList);
            for (JsonValue value : payloadArray) {
                JsonObject payloadObject = (JsonObject) value;
                // Each skeleton is bound to the owning list passed to the constructor.
                ListDataSkel<U> proxy = new ListDataSkel<>(list);
                proxy.setUid(payloadObject.getString("uid"));
                proxy.setPayload(payloadObject.getString("payload"));

                // An entry that fails to deserialize is skipped for both lists, keeping them
                // index-aligned: with entries A, bad, C, both lists hold two items, A and C.
                try {
                    U element = getMetadata().deserialize(proxy.getPayload());
                    proxy.setObject(element);
                    payloadList.add(element);
                    rawList.add(proxy);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return answer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing here runs on success and on failure alike.
            if (reader != null) {
                reader.close();
            }
        }

    }

}
