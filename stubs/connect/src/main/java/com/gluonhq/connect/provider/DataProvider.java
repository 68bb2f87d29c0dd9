// Stand-in for the maker's data-connection library: runs readers, writers and removers in the background.
package com.gluonhq.connect.provider;

import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservable;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.GluonObservableObject;
import javafx.application.Platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Returns an observable at once, runs the reader, writer or remover on a background thread and
 * then publishes the value and the final state on the JavaFX thread. Handlers attached right after
 * the call therefore still run. A reader that set FAILED itself stays FAILED.
 */
public final class DataProvider {

    private static final Logger LOG = Logger.getLogger(DataProvider.class.getName());

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "DataProvider");
        thread.setDaemon(true);
        return thread;
    });

    private DataProvider() {
    }

    /** Reads an object; a null result leaves the observable's value unchanged. */
    public static <T> GluonObservableObject<T> retrieveObject(ObjectDataReader<T> reader) {
        GluonObservableObject<T> observable = orNew(reader.newGluonObservableObject());
        run(observable, () -> {
            T value = reader.readObject();
            return () -> {
                if (value != null) {
                    observable.set(value);
                }
            };
        });
        return observable;
    }

    /** Reads a list; null elements are skipped and a null iterator gives an empty result. */
    public static <E> GluonObservableList<E> retrieveList(ListDataReader<E> reader) {
        GluonObservableList<E> list = reader.newGluonObservableList();
        GluonObservableList<E> observable = list == null ? new GluonObservableList<>() : list;
        run(observable, () -> {
            List<E> elements = new ArrayList<>();
            Iterator<E> iterator = reader.iterator();
            while (iterator != null && iterator.hasNext()) {
                E element = iterator.next();
                if (element != null) {
                    elements.add(element);
                }
            }
            return () -> observable.addAll(elements);
        });
        return observable;
    }

    /** Writes an object; the observable holds what the writer returned, or the object itself. */
    public static <T> GluonObservableObject<T> storeObject(T object, ObjectDataWriter<T> writer) {
        GluonObservableObject<T> observable = orNew(writer.newGluonObservableObject());
        run(observable, () -> {
            T stored = writer.writeObject(object).orElse(object);
            return () -> observable.set(stored);
        });
        return observable;
    }

    /** Removes the object of the given observable, which then ends in SUCCEEDED or FAILED. */
    public static <T> GluonObservableObject<T> removeObject(GluonObservableObject<T> observable, ObjectDataRemover<T> remover) {
        run(observable, () -> {
            remover.removeObject(observable);
            return () -> { };
        });
        return observable;
    }

    private static <T> GluonObservableObject<T> orNew(GluonObservableObject<T> observable) {
        return observable == null ? new GluonObservableObject<>() : observable;
    }

    /** A background task that returns the update to apply on the JavaFX thread. */
    private interface Task {
        Runnable call() throws Exception;
    }

    private static void run(GluonObservable observable, Task task) {
        runOnFx(() -> observable.setState(ConnectState.RUNNING));
        EXECUTOR.execute(() -> {
            try {
                Runnable update = task.call();
                runOnFx(() -> {
                    update.run();
                    // a reader that reported its own failure (set FAILED) keeps it
                    if (observable.getState() != ConnectState.FAILED) {
                        observable.setState(ConnectState.SUCCEEDED);
                    }
                });
            } catch (Throwable t) {
                LOG.log(Level.FINE, "Data call failed", t);
                runOnFx(() -> {
                    observable.setException(t);
                    observable.setState(ConnectState.FAILED);
                });
            }
        });
    }

    /** Posts to the JavaFX thread, starting the toolkit if no application has done so. */
    private static void runOnFx(Runnable runnable) {
        try {
            Platform.runLater(runnable);
        } catch (IllegalStateException notStarted) {
            try {
                Platform.startup(runnable);
            } catch (IllegalStateException started) {
                Platform.runLater(runnable);
            }
        }
    }
}
