/*
 * Checks the rules DataClient keeps, using helpers inherited from CloudTestSupport to make local
 * files and cloud entries and to read them back. Each test takes a fresh identifier from newId, so
 * the files and lists of one test cannot show up in another. Tests that set CloudLinkConfiguration
 * system properties restore them in finally blocks, because later tests read the same properties.
 * The last two tests talk to small socket servers on a loopback port that write fixed HTTP text.
 * One refuses the event stream with 401. The other holds its events back with a latch until the
 * list has been served.
 */
package com.gluonhq.cloudlink.client.data;

import com.gluonhq.cloudlink.client.user.UserClient;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.DataProvider;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.junit.jupiter.api.Test;

import static com.gluonhq.cloudlink.client.data.OperationMode.CLOUD_FIRST;
import static com.gluonhq.cloudlink.client.data.OperationMode.CLOUD_ONLY;
import static com.gluonhq.cloudlink.client.data.OperationMode.LOCAL_ONLY;
import static com.gluonhq.cloudlink.client.data.SyncFlag.LIST_READ_THROUGH;
import static com.gluonhq.cloudlink.client.data.SyncFlag.LIST_WRITE_THROUGH;
import static com.gluonhq.cloudlink.client.data.SyncFlag.OBJECT_READ_THROUGH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the data jobs rest on: credentials and mode, merging of local and cloud copies,
 * batched local changes and the handling of live events.
 */
class DataClientRulesTest extends CloudTestSupport {

    @Test
    void credentialsAreCheckedOnlyWhenConfigurationIsPresent() throws Exception {
        // With a configuration named no-secret.json, building a default client must throw
        // IllegalStateException.
        System.setProperty(CloudLinkConfiguration.CONFIG_PROPERTY, "no-secret.json");
        try {
            assertThrows(IllegalStateException.class, () -> DataClientBuilder.create().build());
            // local mode needs no credentials, and read-through flags are ignored there
            String id = newId();
            writeFile(id, "{\"payload\":[" + entry("u1", "ann", "a") + "]}");
            // The file holds a single entry, so exactly ann:a coming back in LOCAL_ONLY mode shows
            // that the read stayed local despite the flag.
            assertEquals(List.of("ann:a"), read(client(LOCAL_ONLY), id, OBJECT_READ_THROUGH));
        } finally {
            // Cleared in finally so a failed assertion cannot leave the property set for later
            // tests.
            System.clearProperty(CloudLinkConfiguration.CONFIG_PROPERTY);
        }
        System.setProperty(CloudLinkConfiguration.CONFIG_PROPERTY, "missing.json");
        try {
            // With a configuration file that does not exist, validateCredentials must return
            // without throwing, and the credentials are then reported as not valid.
            CloudLinkConfiguration.get().validateCredentials();
            assertFalse(CloudLinkConfiguration.get().hasValidCredentials());
        } finally {
            System.clearProperty(CloudLinkConfiguration.CONFIG_PROPERTY);
        }
    }

    @Test
    void cloudFirstMergesCloudCopyIntoLocalCopy() throws Exception {
        String id = newId();
        // Locally u1 has "old" text and u9 is present. The cloud has u1 with "new" text and u2.
        // Reading in CLOUD_FIRST must give only the cloud's entries, in that order.
        writeFile(id, "{\"payload\":[" + entry("u1", "ann", "old") + "," + entry("u9", "zed", "gone") + "]}");
        cloudAdd(id, "u1", "ann", "new");
        cloudAdd(id, "u2", "bob", "b");
        assertEquals(List.of("ann:new", "bob:b"), read(client(CLOUD_FIRST), id));
        // The local copy is rewritten after the read returns, so the test waits for u2 to reach
        // the file before checking that u9 and the old text are gone.
        eventually(() -> file(id).contains("u2"));
        assertTrue(file(id).contains("new") && !file(id).contains("u9") && !file(id).contains("old"));
    }

    @Test
    void localPushWritesAllChangesInOneBatch() throws Exception {
        String id = newId();
        writeFile(id, "{\"payload\":[" + entry("u1", "ann", "a") + "," + entry("u2", "bob", "b") + "]}");
        DataClient local = client(LOCAL_ONLY);
        GluonObservableList<Note> list = list(local, id);
        // Three changes made on the FX thread: ann removed, bob's text edited to b2 and cat added.
        // The list has no write-through flag.
        fx(() -> {
            list.remove(0);
            list.get(0).textProperty().set("b2");
            return list.add(new Note("cat", "c"));
        });
        // Before push the file still holds ann, which shows that the single changes were not
        // written one at a time.
        assertTrue(file(id).contains("ann"));
        local.push(list);
        eventually(() -> file(id).contains("cat") && !file(id).contains("ann"));
        // Reading back gives bob with the edited text followed by the added cat, so both the edit
        // and the removal reached the file.
        assertEquals(List.of("bob:b2", "cat:c"), read(local, id));
    }

    @Test
    void removingOneOfTwoEqualElementsKeepsTheOther() throws Exception {
        String id = newId();
        GluonObservableList<Note> list = list(client(LOCAL_ONLY), id, LIST_WRITE_THROUGH);
        Note ann = new Note("ann", "a");
        // The same Note instance is added twice and index 0 removed. One copy must survive. Adding
        // bob gives the test a later change to wait for before it checks ann.
        fx(() -> { list.add(ann); list.add(ann); list.remove(0); return list.add(new Note("bob", "b")); });
        eventually(() -> file(id).contains("bob"));
        assertTrue(file(id).contains("ann"));
    }

    @Test
    void mapWithNullValuesIsStoredAndReadBack() throws Exception {
        String id = newId();
        // The map mixes an empty StringProperty, a null value and an Integer.
        Map<String, Object> map = new HashMap<>();
        map.put("name", new SimpleStringProperty());
        map.put("gone", null);
        map.put("n", 1);
        done(DataProvider.storeObject(map, client(CLOUD_ONLY).createObjectDataWriter(id, Map.class)));
        GluonObservableObject<Map> read = DataProvider.retrieveObject(client(CLOUD_ONLY).createObjectDataReader(id, Map.class));
        done(read);
        // The null-valued key "gone" does not come back. "name" comes back as a StringProperty
        // whose value is still null.
        assertEquals(Set.of("name", "n"), read.get().keySet());
        assertNull(((StringProperty) read.get().get("name")).get());
    }

    @Test
    void refusedSignInFailsWriteAndRemoval() throws Exception {
        // The test expects a client authenticated with a fresh UserClient to have its cloud calls
        // refused with an IOException.
        DataClient refused = DataClientBuilder.create().authenticateWith(new UserClient()).operationMode(CLOUD_ONLY).build();
        Note note = new Note("ann", "a");
        assertInstanceOf(IOException.class, failed(DataProvider.storeObject(note, refused.createObjectDataWriter(newId(), Note.class))));
        // The object to remove is obtained through an ordinary CLOUD_ONLY client, so the removal
        // failure is caused by the refused client.
        GluonObservableObject<Note> stored = object(client(CLOUD_ONLY), newId());
        assertInstanceOf(IOException.class, failed(DataProvider.removeObject(stored, refused.createObjectDataRemover())));
    }

    @Test
    void refusedCredentialsEndLiveUpdatesAtOnce() throws Exception {
        // Port 0 lets the system pick a free port. The server reads only the request line. A
        // request for /client/sse gets 401 with an empty body. Any other request gets 200 with the
        // 14-byte body {"payload":[]}.
        ServerSocket fake = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try (Socket socket = fake.accept()) {
                    boolean sse = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine().contains("/client/sse");
                    socket.getOutputStream().write((sse ? "HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n"
                            : "HTTP/1.1 200 OK\r\nContent-Length: 14\r\n\r\n{\"payload\":[]}").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // accept throws once the server socket is closed, which ends the loop.
                    return;
                }
            }
        });
        // Daemon, so a thread still blocked in accept cannot keep the JVM running.
        acceptor.setDaemon(true);
        acceptor.start();
        // the waiter gets no identifier at once, not after the registration timeout
        try (fake) {
            with(CloudLinkConfiguration.HOST_PROPERTY, "http://localhost:" + fake.getLocalPort(),
                    () -> list(client(CLOUD_ONLY), "refused", LIST_READ_THROUGH));
        }
    }

    @Test
    void ignoresEventsForUnknownLists() throws Exception {
        // One list item with uid k1, whose payload is a JSON string holding a Note by x with text
        // known and 0 votes.
        String item = "{\"uid\":\"k1\",\"payload\":\"{\\\"author\\\":\\\"x\\\",\\\"text\\\":\\\"known\\\",\\\"votes\\\":0}\"}";
        CountDownLatch listed = new CountDownLatch(1);
        // a scripted server: the list, then a stream whose events first name an unknown list
        ServerSocket fake = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Each connection is served on its own thread, because the event stream stays open while
        // the list request still needs an answer.
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = fake.accept();
                    new Thread(() -> serve(socket, item, listed)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        // The host is restored in finally to the shared SERVER's port, so later tests reach that
        // server again.
        System.setProperty(CloudLinkConfiguration.HOST_PROPERTY, "http://localhost:" + fake.getLocalPort());
        try {
            GluonObservableList<Note> known = list(client(OperationMode.CLOUD_ONLY), "known", LIST_READ_THROUGH);
            // Only x:known may appear. The add and remove aimed at the list "unknown", and the
            // update aimed at "nobody", must all leave this list untouched.
            await(() -> texts(known).equals(List.of("x:known")));
        } finally {
            System.setProperty(CloudLinkConfiguration.HOST_PROPERTY, "http://localhost:" + SERVER.getPort());
            fake.close();
        }
    }

    /**
     * Serves one connection. It reads the request line and skips the headers up to the blank line.
     * For retrieveList it answers an empty payload and counts the latch down. For any other
     * request it opens an event stream, sends a register event with s1, waits for the list to be
     * served and then sends four events.
     */
    private static void serve(Socket socket, String item, CountDownLatch listed) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String request = in.readLine();
            while (!in.readLine().isEmpty()) {
                // headers
            }
            OutputStream out = socket.getOutputStream();
            if (request.contains("/client/retrieveList")) {
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 14\r\n"
                        + "Connection: close\r\n\r\n{\"payload\":[]}").getBytes(StandardCharsets.UTF_8));
                out.flush();
                listed.countDown();
                return;
            }
            out.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nConnection: close\r\n\r\nevent: register\ndata: s1\n\n"
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Waits at most 10 seconds. The result is ignored, so after a timeout the events are
            // sent anyway.
            listed.await(10, TimeUnit.SECONDS);
            // In each event the first data line names the list, and the second carries the item or
            // the uid.
            out.write(("event: add\ndata: unknown\ndata: " + item + "\n\nevent: remove\ndata: unknown\ndata: k1\n\n"
                    + "event: update\ndata: nobody\ndata: {\"text\":\"x\"}\n\n"
                    + "event: add\ndata: known\ndata: " + item + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Keeps the connection open for 3 seconds so the client can read the events before the
            // socket closes.
            Thread.sleep(3000);
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }
}
