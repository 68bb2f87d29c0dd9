/*
 * Keeps a ListDataProxy in step with a server-sent event stream. retrieve() starts a daemon thread
 * whose task creates the proxy with an empty raw list and payload list, starts a second reader
 * thread through fillData and then publishes the proxy. The reader thread pulls DataSkel records
 * from restSource, appending adds to both lists and applying removes by uid, until a failure flags
 * remoteList as FAILED. setDataReader and setRemoteObservableList have to be called before
 * retrieve, because the reader thread uses both fields.
 */
package com.gluonhq.impl.charm.connect;

import com.gluonhq.charm.connect.service.RemoteObservableList;

import io.datafx.io.RestSource;
import io.datafx.provider.DataProvider;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;

public class SseObjectDataProvider<T> implements DataProvider<ListDataProxy<T>> {

    static final Logger LOG = Logger.getLogger(SseObjectDataProvider.class.getName());

    RestSource<DataSkel<T>> restSource;

    /**
     * Supplied through setResultProperty; the task writes the finished proxy into it, so it must
     * be set before retrieve().
     */
    private Property<ListDataProxy<T>> result;

    public ObservableValue<ListDataProxy<T>> getData() {
        return result;
    }

    @Override
    public void setResultProperty(Property<ListDataProxy<T>> resultProperty) {
        this.result = resultProperty;
    }

    private Task<ListDataProxy<T>> task;

    RemoteObservableList<T> remoteList;

    @Override
    public Worker<ListDataProxy<T>> retrieve() {
        task = new Task<ListDataProxy<T>>() {

            @Override
            protected ListDataProxy<T> call() throws Exception {
                ListDataProxy<T> answer = new ListDataProxy<>();
                ObservableList<DataSkel<T>> rawList = FXCollections.observableArrayList();
                ObservableList<T> payload = FXCollections.observableArrayList();
                answer.setRawList(rawList);
                answer.setPayload(payload);

                // fillData only starts the reader thread and returns at once, so the proxy is
                // published while its lists are still empty.
                fillData(answer);
                // Update the result:
                result.setValue(answer);
                return answer;
            }

        };

        Thread t = new Thread(task, "Gluon Charm Up SSE data retriever");
        t.setDaemon(true);
        t.start();

        return task;
    }

    void fillData(ListDataProxy<T> answer) {
        Thread t = new Thread("Gluon Charm Up SSE fill data") {
            @Override
            public void run() {
                boolean go = true;
                // An IOException or an unchecked exception (the converter's, also at the end of the
                // stream) ends the loop and marks the list FAILED. A null from the source is
                // skipped and the next read starts at once.
                while (go) { // Internal loop reading the datastream.
                    try {
                        LOG.fine("Getting data...");
                        DataSkel dataSkel = (DataSkel) restSource.get();
                        LOG.log(Level.FINE, "got data from restsource: DATASKEL = {0}", dataSkel);
                        if (dataSkel != null) {
                            // A null operation makes the switch throw a NullPointerException,
                            // which the catch below treats like any other failure.
                            switch (dataSkel.getOperation()) {
                                case ADD:
                                    // Adds a new entry at the end:
                                    answer.getRawList().add(dataSkel);
                                    // Both lists get the same append, so an item's position in the
                                    // payload list matches its record in the raw list.
                                    answer.getPayload().add((T) dataSkel.getPayload());
                                    break;
                                case REMOVE:
                                    // it's a delete, only the uid is provided.
                                    removeEntryByUid(dataSkel.getUid(), answer);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (IOException | RuntimeException ex) {
                        // Mark the remote observable list as failed
                        Platform.runLater(() -> {
                            // The list exposes its properties read-only, so they are cast to
                            // writable ObjectProperty to set them; runLater moves the update to
                            // the JavaFX application thread.
                            ObjectProperty<Throwable> exceptionProperty = (ObjectProperty) remoteList.exceptionProperty();
                            exceptionProperty.set(ex);
                            ObjectProperty<RemoteObservableList.State> stateProperty = (ObjectProperty) remoteList.stateProperty();
                            stateProperty.set(RemoteObservableList.State.FAILED);
                        });
                        // Ending the loop lets the thread finish; no further reads are made.
                        go = false;
                    }
                }
            }
        };
        t.start();
    }

    void setDataReader(RestSource<DataSkel<T>> restSource) {
        this.restSource = restSource;
    }

    /**
     * Scans the raw list for the first record whose uid equals the given one; with no match
     * nothing changes, and with duplicate uids only the first record goes. The payload is then
     * removed by equals, which takes the first equal element of the payload list.
     */
    final void removeEntryByUid(String uid, ListDataProxy<T> answer) {
        /// The only thing I have is the UID.
        LOG.log(Level.FINE, "I have to remove the entry with uid {0}", uid);
        DataSkel<T> target = null;
        for (DataSkel<T> candidate : answer.getRawList()) {
            LOG.log(Level.INFO, "Verifying: {0}", candidate.getUid());
            if (candidate.getUid().equals(uid)) {
                target = candidate;
                break;
            }
        }
        LOG.log(Level.FINE, "Did we get this entry? {0}", target);
        if (target != null) {
            answer.getRawList().remove(target);
            answer.getPayload().remove((T) target.getPayload());
        }
    }

    void setRemoteObservableList(RemoteObservableList<T> consumerList) {
        this.remoteList = consumerList;
    }

}
