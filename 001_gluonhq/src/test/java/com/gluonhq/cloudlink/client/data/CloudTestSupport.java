package com.gluonhq.cloudlink.client.data;

import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservable;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.DataProvider;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.server.CloudLinkServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts, once per test run, the local cloud server on a free port, points the client at it,
 * gives it a private storage folder and starts the JavaFX toolkit; shared by the tests of every
 * client package.
 */
public abstract class CloudTestSupport {

    public static final CloudLinkServer SERVER;
    public static final Path STORAGE;
    private static final Logger LOGGER = Logger.getLogger("com.gluonhq");

    static {
        LOGGER.setLevel(Level.WARNING);
        try {
            SERVER = CloudLinkServer.start(0, null);
            STORAGE = Files.createTempDirectory("cloud-client-storage");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("com.gluonhq.attach.storage.private", STORAGE.toString());
        System.setProperty(CloudLinkConfiguration.HOST_PROPERTY, "http://localhost:" + SERVER.getPort());
        System.setProperty("com.gluonhq.cloudlink.client.data.sseRegistrationTimeout", "10000");
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test class
        }
    }

    public static String newId() {
        return "id-" + UUID.randomUUID();
    }

    static DataClient client(OperationMode mode) {
        return DataClientBuilder.create().operationMode(mode).build();
    }

    /** Waits until the value computed on the JavaFX thread is true. */
    public static void await(Supplier<Boolean> condition) throws Exception {
        eventually(() -> fx(condition));
    }

    /** Waits until the condition, checked on the calling thread, is true. */
    public static void eventually(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(50);
        }
    }

    /** Adds a note to a cloud list straight through the server's REST interface. */
    static void cloudAdd(String listId, String uid, String author, String text) throws IOException {
        cloudAdd(listId, uid, "{\"author\":\"" + author + "\",\"text\":\"" + text + "\",\"votes\":0}");
    }

    /** Adds an item, or replaces the one with the same uid, in a cloud list. */
    static void cloudAdd(String listId, String uid, String target) throws IOException {
        RestClient.create().method("POST").host(System.getProperty(CloudLinkConfiguration.HOST_PROPERTY))
                .path("/client/addToList").formParam("identifier", listId).formParam("objectIdentifier", uid)
                .formParam("target", target).createRestDataSource().getInputStream().close();
    }

    public static <T> T fx(Supplier<T> supplier) throws Exception {
        FutureTask<T> task = new FutureTask<>(supplier::get);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    public static void done(GluonObservable observable) throws Exception {
        await(() -> observable.getState() == ConnectState.SUCCEEDED || observable.getState() == ConnectState.FAILED);
        assertTrue(observable.getState() == ConnectState.SUCCEEDED, () -> "failed: " + observable.getException());
    }

    /** Reads a list to the end and returns its items as "author:text" strings. */
    static List<String> read(DataClient client, String id, SyncFlag... flags) throws Exception {
        GluonObservableList<Note> list = list(client, id, flags);
        return fx(() -> texts(list));
    }

    static GluonObservableList<Note> list(DataClient client, String id, SyncFlag... flags) throws Exception {
        GluonObservableList<Note> list = DataProvider.retrieveList(client.createListDataReader(id, Note.class, flags));
        done(list);
        return list;
    }

    static GluonObservableObject<Note> object(DataClient client, String id, SyncFlag... flags) throws Exception {
        GluonObservableObject<Note> object = DataProvider.retrieveObject(client.createObjectDataReader(id, Note.class, flags));
        done(object);
        return object;
    }

    static List<String> texts(List<Note> notes) {
        return new ArrayList<>(notes).stream().map(n -> n.getAuthor() + ":" + n.textProperty().get()).collect(Collectors.toList());
    }

    static String file(String id) throws IOException {
        return Files.readString(STORAGE.resolve(id), StandardCharsets.UTF_8);
    }

    static void writeFile(String id, String content) throws IOException {
        Files.writeString(STORAGE.resolve(id), content, StandardCharsets.UTF_8);
    }

    /** A list file entry as the client stores it: the payload is the item's JSON text. */
    static String entry(String uid, String author, String text) {
        return "{\"uid\":\"" + uid + "\",\"payload\":\"{\\\"author\\\":\\\"" + author + "\\\",\\\"text\\\":\\\"" + text
                + "\\\",\\\"votes\\\":0}\"}";
    }

    /** Waits until the observable has FAILED and returns its exception. */
    public static Throwable failed(GluonObservable observable) throws Exception {
        await(() -> observable.getState() == ConnectState.FAILED);
        return observable.getException();
    }

    /** A body run while a system property is set. */
    public interface Body {
        void run() throws Exception;
    }

    /** Runs the body with the system property set (null clears it), then restores it. */
    public static void with(String key, String value, Body body) throws Exception {
        String old = System.getProperty(key);
        set(key, value);
        try {
            body.run();
        } finally {
            set(key, old);
        }
    }

    private static void set(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** The URL of a local port nothing listens on. */
    public static String deadHost() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }
}
