/*
 * Command-line example that starts the JavaFX platform and reads the cloud list "notes" in
 * CLOUD_ONLY mode. It adds one note on the FX thread, then reads the list again until it has
 * grown. Each read blocks by polling the list's state every 50 ms and throws if the read failed,
 * with the list's exception as the cause.
 */
package com.gluonhq.cloudlink.client.example;

import com.gluonhq.cloudlink.client.data.DataClient;
import com.gluonhq.cloudlink.client.data.DataClientBuilder;
import com.gluonhq.cloudlink.client.data.Note;
import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.provider.DataProvider;

import java.time.LocalTime;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * Reads the cloud list "notes", adds a note to it and prints the list as the cloud then holds it.
 * The host comes from the system property com.gluonhq.cloudlink.client.host.
 */
public class NotesExample {

    /**
     * Kept in a static field, because Logger keeps only weak references to loggers and the level
     * set on a collected one would be lost.
     */
    private static final Logger LIBRARY_LOG = Logger.getLogger("com.gluonhq");

    public static void main(String[] args) throws Exception {
        LIBRARY_LOG.setLevel(Level.WARNING);
        // Starts the FX toolkit, which the later runLater call needs.
        Platform.startup(() -> { });
        DataClient client = DataClientBuilder.create().operationMode(OperationMode.CLOUD_ONLY).build();
        GluonObservableList<Note> notes = read(client);
        System.out.println("Read " + notes.size() + " notes: " + notes);

        int before = notes.size();
        // the list writes through: the add is sent to the cloud at once
        Platform.runLater(() -> notes.add(new Note("example", "written at " + LocalTime.now().withNano(0))));
        List<Note> after = read(client);
        // Rereads at most 100 times, 100 ms apart, so for about 10 seconds. It stops as soon as
        // the list holds more notes than before, and prints whatever the last read gave.
        for (int i = 0; i < 100 && after.size() <= before; i++) {
            Thread.sleep(100);
            after = read(client);
        }
        System.out.println("The list now holds " + after.size() + " notes:");
        after.forEach(note -> System.out.println("  " + note));
        Platform.exit();
    }

    private static GluonObservableList<Note> read(DataClient client) throws InterruptedException {
        GluonObservableList<Note> list = DataProvider.retrieveList(client.createListDataReader("notes", Note.class));
        while (list.getState() != ConnectState.SUCCEEDED && list.getState() != ConnectState.FAILED) {
            Thread.sleep(50);
        }
        if (list.getState() == ConnectState.FAILED) {
            throw new IllegalStateException("Reading failed", list.getException());
        }
        return list;
    }
}
