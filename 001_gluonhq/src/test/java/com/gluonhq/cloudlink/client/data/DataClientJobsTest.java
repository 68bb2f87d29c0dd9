/*
 * Checks DataClient end to end against the local cloud server started by CloudTestSupport: reading
 * lists and objects in each operation mode, writing changes through to the cloud and to the
 * storage files, receiving other clients' changes, failing on an unreachable host, and working
 * locally without a configuration file. Each test uses fresh identifiers from newId, so tests
 * share the server and storage folder without seeing each other's data. Lists are compared as
 * "author:text" strings, and waits go through eventually and await, which fail after ten seconds.
 */
package com.gluonhq.cloudlink.client.data;

import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.DataProvider;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static com.gluonhq.cloudlink.client.data.OperationMode.CLOUD_FIRST;
import static com.gluonhq.cloudlink.client.data.OperationMode.CLOUD_ONLY;
import static com.gluonhq.cloudlink.client.data.OperationMode.LOCAL_ONLY;
import static com.gluonhq.cloudlink.client.data.SyncFlag.LIST_READ_THROUGH;
import static com.gluonhq.cloudlink.client.data.SyncFlag.LIST_WRITE_THROUGH;
import static com.gluonhq.cloudlink.client.data.SyncFlag.OBJECT_READ_THROUGH;
import static com.gluonhq.cloudlink.client.data.SyncFlag.OBJECT_WRITE_THROUGH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The data jobs of DataClient, run against the local cloud server.
 */
class DataClientJobsTest extends CloudTestSupport {

    @Test
    void readsSyncedListFromCloudOrStorage() throws Exception {
        // The same identifier holds different data in the cloud and in the storage file, which
        // shows the source each mode reads: CLOUD_ONLY sees only ann, LOCAL_ONLY only bob.
        String id = newId();
        cloudAdd(id, "u1", "ann", "cloud");
        writeFile(id, "{\"payload\":[" + entry("u9", "bob", "local") + "]}");
        assertEquals(List.of("ann:cloud"), read(client(CLOUD_ONLY), id));
        assertEquals(List.of("bob:local"), read(client(LOCAL_ONLY), id));

        String both = newId();
        cloudAdd(both, "u2", "cat", "cloud");
        assertEquals(List.of("cat:cloud"), read(client(CLOUD_FIRST), both));
        // CLOUD_FIRST returns the cloud list and stores it afterwards, so the file is polled until
        // it holds u2.
        eventually(() -> file(both).contains("u2"));
    }

    @Test
    void cloudFirstReplacesLargeLocalCopyWithCloudList() throws Exception {
        // warm up, so that the cloud answers while the 100 local items are still being read
        for (int i = 0; i < 20; i++) {
            read(client(CLOUD_FIRST), newId());
        }
        // A hundred local entries by author cat, so that any leftover local item would show up in
        // both the returned list and the file.
        String local = IntStream.range(0, 100).mapToObj(i -> entry("l" + i, "cat", "old")).collect(Collectors.joining(","));
        // Repeated three times, with a fresh identifier each round.
        for (int i = 0; i < 3; i++) {
            String id = newId();
            cloudAdd(id, "c1", "ann", "a");
            cloudAdd(id, "c2", "bob", "b");
            writeFile(id, "{\"payload\":[" + local + "]}");
            // The cloud list replaces the local copy rather than merging with it, both in the
            // returned items and in the stored file.
            assertEquals(List.of("ann:a", "bob:b"), read(client(CLOUD_FIRST), id));
            eventually(() -> file(id).contains("c2") && !file(id).contains("cat"));
        }
    }

    @Test
    void cloudFirstTakesChangedStringFromCloud() throws Exception {
        String id = newId();
        // String items use the {"value":…} form read by ConnectMetadataString.
        cloudAdd(id, "s1", "{\"value\":\"apple\"}");
        cloudAdd(id, "s2", "{\"value\":\"banana\"}");
        assertEquals(List.of("apple", "banana"), strings(CLOUD_FIRST, id));
        eventually(() -> file(id).contains("banana"));
        // Replacing s2 in the cloud must reach the next CLOUD_FIRST read and then the file, so
        // LOCAL_ONLY finally reads apple and cherry too.
        cloudAdd(id, "s2", "{\"value\":\"cherry\"}");
        assertEquals(List.of("apple", "cherry"), strings(CLOUD_FIRST, id));
        eventually(() -> file(id).contains("cherry"));
        eventually(() -> strings(LOCAL_ONLY, id).equals(List.of("apple", "cherry")));
    }

    private static List<String> strings(OperationMode mode, String id) throws Exception {
        // No sync flags; the list is read once and copied on the JavaFX thread.
        GluonObservableList<String> list = DataProvider.retrieveList(client(mode).createListDataReader(id, String.class));
        done(list);
        return fx(() -> new ArrayList<>(list));
    }

    @Test
    void changesReachCloudAndStorage() throws Exception {
        String id = newId();
        DataClient cloud = client(CLOUD_ONLY);
        // LIST_WRITE_THROUGH sends adds and removes to the cloud as they happen; changes are made
        // on the JavaFX thread through fx.
        GluonObservableList<Note> list = list(cloud, id, LIST_WRITE_THROUGH);
        Note ann = new Note("ann", "a");
        fx(() -> list.addAll(ann, new Note("bob", "b")));
        eventually(() -> read(client(CLOUD_ONLY), id).size() == 2);
        fx(() -> list.remove(ann));
        eventually(() -> read(client(CLOUD_ONLY), id).equals(List.of("bob:b")));

        String pushed = newId();
        // Without sync flags the added item stays local until push is called, so the cloud list is
        // empty at first.
        GluonObservableList<Note> manual = list(cloud, pushed);
        fx(() -> manual.add(new Note("cat", "c")));
        assertEquals(List.of(), read(client(CLOUD_ONLY), pushed));
        cloud.push(manual);
        eventually(() -> read(client(CLOUD_ONLY), pushed).equals(List.of("cat:c")));

        String local = newId();
        // In LOCAL_ONLY mode write-through goes to the storage file instead of the cloud.
        GluonObservableList<Note> offline = list(client(LOCAL_ONLY), local, LIST_WRITE_THROUGH);
        fx(() -> offline.add(new Note("dan", "d")));
        eventually(() -> file(local).contains("dan"));
        assertEquals(List.of("dan:d"), read(client(LOCAL_ONLY), local));
    }

    @Test
    void readsStoresAndRemovesObject() throws Exception {
        String id = newId();
        DataClient cloud = client(CLOUD_ONLY);
        // storeObject writes the note under id; it is then read back through a reader of the same
        // client.
        done(DataProvider.storeObject(new Note("ann", "first"), cloud.createObjectDataWriter(id, Note.class)));
        GluonObservableObject<Note> note = object(cloud, id);
        assertEquals("first", note.get().textProperty().get());

        // Set directly, without OBJECT_WRITE_THROUGH, so the cloud gets the new text only through
        // the explicit push.
        note.get().textProperty().set("second");
        cloud.push(note);
        eventually(() -> "second".equals(object(client(CLOUD_ONLY), id).get().textProperty().get()));

        // After removal a fresh read succeeds with a null object rather than failing.
        done(DataProvider.removeObject(note, cloud.createObjectDataRemover()));
        assertNull(object(client(CLOUD_ONLY), id).get());
    }

    @Test
    void objectJobsFailWhenCloudIsUnreachable() throws Exception {
        // deadHost names a port nothing listens on; CloudLinkConfiguration.get reads the
        // configuration again because the host property changed, and with restores the property
        // afterwards.
        with(CloudLinkConfiguration.HOST_PROPERTY, deadHost(), () -> {
            DataClient cloud = client(CLOUD_ONLY);
            // Both the read and the store end in FAILED with an IOException.
            assertInstanceOf(IOException.class, failed(DataProvider.retrieveObject(cloud.createObjectDataReader(newId(), Note.class))));
            assertInstanceOf(IOException.class, failed(DataProvider.storeObject(new Note("ann", "a"), cloud.createObjectDataWriter(newId(), Note.class))));
        });
    }

    @Test
    void writesThroughChangedFieldsOnly() throws Exception {
        String listId = newId();
        cloudAdd(listId, "u1", "ann", "a");
        GluonObservableList<Note> list = list(client(CLOUD_ONLY), listId, OBJECT_WRITE_THROUGH);
        // With OBJECT_WRITE_THROUGH, setting a property of a list item sends that item's change to
        // the cloud.
        fx(() -> { list.get(0).textProperty().set("edited"); return null; });
        eventually(() -> read(client(CLOUD_ONLY), listId).equals(List.of("ann:edited")));

        String id = newId();
        DataClient cloud = client(CLOUD_ONLY);
        done(DataProvider.storeObject(new Note("bob", "b"), cloud.createObjectDataWriter(id, Note.class)));
        GluonObservableObject<Note> note = object(cloud, id, OBJECT_WRITE_THROUGH);
        // another client replaces the text; the vote alone must not undo that
        done(DataProvider.storeObject(new Note("bob", "b2"), cloud.createObjectDataWriter(id, Note.class)));
        // The local copy still holds text b; the write carries only votes, so the checks expect 3
        // votes together with text b2.
        fx(() -> { note.get().votesProperty().set(3); return null; });
        eventually(() -> object(client(CLOUD_ONLY), id).get().votesProperty().get() == 3);
        assertEquals("b2", object(client(CLOUD_ONLY), id).get().textProperty().get());
    }

    @Test
    void receivesChangesOfOtherClients() throws Exception {
        String listId = newId();
        String id = newId();
        cloudAdd(listId, "u1", "ann", "a");
        DataClient other = client(CLOUD_ONLY);
        done(DataProvider.storeObject(new Note("bob", "b"), other.createObjectDataWriter(id, Note.class)));

        DataClient watcher = client(CLOUD_ONLY);
        // The watcher reads with read-through flags, so changes made by the other client reach its
        // list and note without rereading.
        GluonObservableList<Note> watched = list(watcher, listId, LIST_READ_THROUGH, OBJECT_READ_THROUGH);
        GluonObservableObject<Note> watchedNote = object(watcher, id, OBJECT_READ_THROUGH);

        GluonObservableList<Note> changer = list(other, listId, LIST_WRITE_THROUGH, OBJECT_WRITE_THROUGH);
        // One add and one field change in a single JavaFX turn; the watcher must end with ann's
        // edited text followed by cat's note.
        fx(() -> { changer.add(new Note("cat", "c")); changer.get(0).textProperty().set("a2"); return null; });
        await(() -> texts(watched).equals(List.of("ann:a2", "cat:c")));
        fx(() -> changer.remove(0));
        await(() -> texts(watched).equals(List.of("cat:c")));

        GluonObservableObject<Note> changerNote = object(other, id, OBJECT_WRITE_THROUGH);
        fx(() -> { changerNote.get().votesProperty().set(5); return null; });
        await(() -> watchedNote.get().votesProperty().get() == 5);
        // Removing through the other client must turn the watched object REMOVED with a null
        // value.
        DataProvider.removeObject(changerNote, other.createObjectDataRemover());
        await(() -> watchedNote.getState() == ConnectState.REMOVED && watchedNote.get() == null);
    }

    @Test
    void worksLocallyWithoutConfigurationFile() throws Exception {
        // A configuration file name that is not on the class path, so isConfigFileMissing is true
        // and the test expects the builder to choose LOCAL_ONLY.
        System.setProperty(CloudLinkConfiguration.CONFIG_PROPERTY, "missing.json");
        try {
            DataClient client = DataClientBuilder.create().build();
            assertEquals(LOCAL_ONLY, client.getOperationMode());
            String id = newId();
            GluonObservableList<Note> list = DataProvider.retrieveList(client.createListDataReader(id, Note.class));
            done(list);
            fx(() -> list.add(new Note("ann", "offline")));
            eventually(() -> file(id).contains("offline"));
            // A second client reads the list back from the storage file alone.
            assertEquals(List.of("ann:offline"), read(DataClientBuilder.create().build(), id));

            String objectId = newId();
            done(DataProvider.storeObject(new Note("bob", "kept"), client.createObjectDataWriter(objectId, Note.class)));
            eventually(() -> file(objectId).contains("kept"));
            assertEquals("kept", object(client, objectId).get().textProperty().get());
        } finally {
            // Cleared in finally so that later tests read the default configuration file again.
            System.clearProperty(CloudLinkConfiguration.CONFIG_PROPERTY);
        }
    }
}
