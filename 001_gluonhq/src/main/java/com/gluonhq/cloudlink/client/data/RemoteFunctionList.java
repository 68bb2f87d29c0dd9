/*
 * Runs a remote function whose result is a list, decoded into a given class or through an iterable
 * input converter, on a small shared pool of background threads. The call returns the observable
 * list at once. Its state moves to RUNNING and then to SUCCEEDED, CANCELLED or FAILED, and every
 * state change is posted to the JavaFX application thread.
 */
package com.gluonhq.cloudlink.client.data;

import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.impl.cloudlink.client.data.function.GluonCloudRemoteFunctionListDataReaderImpl;
import com.gluonhq.impl.cloudlink.client.data.function.GluonObservableRemoteFunctionListImpl;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;

public class RemoteFunctionList extends RemoteFunction {

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger(0);

    /**
     * Five daemon threads are shared by all list calls, so running calls do not keep the JVM alive
     * and a sixth concurrent call waits in the queue; THREAD_NUMBER numbers the threads in the
     * order they are created.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(5, r -> {
        final Thread thread = Executors.defaultThreadFactory().newThread(r);
        thread.setName("RemoteFunctionCallThread-" + THREAD_NUMBER.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    });

    RemoteFunctionList(String remoteFunctionName, boolean cachingEnabled, Map<String, String> params, byte[] rawBody) {
        super(remoteFunctionName, cachingEnabled, params, rawBody);
    }

    public <E> GluonObservableList<E> call(final Class<E> objectClass) {
        GluonObservableRemoteFunctionListImpl<E> observable = new GluonObservableRemoteFunctionListImpl<>(this, objectClass);
        return call(observable);
    }

    public <E> GluonObservableList<E> call(final InputStreamIterableInputConverter<E> inputConverter) {
        GluonObservableRemoteFunctionListImpl<E> observable = new GluonObservableRemoteFunctionListImpl<>(this, inputConverter);
        return call(observable);
    }

    private <E> GluonObservableList<E> call(final GluonObservableRemoteFunctionListImpl<E> observable) {
        // RUNNING is queued with runLater before the task is submitted, so the worker's later
        // runLater calls always come after it.
        Platform.runLater(() -> observable.setState(ConnectState.RUNNING));

        executorService.execute(() -> {
            try {

                // read() runs on the worker thread and fills the observable; any exception it
                // throws sets the final state below.
                new GluonCloudRemoteFunctionListDataReaderImpl<>(observable).read();
                // The first successful load also sets initialized to true, through a cast to
                // SimpleBooleanProperty, before SUCCEEDED is set.
                if (!observable.isInitialized()) {
                    Platform.runLater(() -> {
                        ((SimpleBooleanProperty) observable.initializedProperty()).set(true);
                        observable.setState(ConnectState.SUCCEEDED);
                    });
                } else {
                    Platform.runLater(() -> observable.setState(ConnectState.SUCCEEDED));
                }

            } catch (CancellationException ex) {
                Platform.runLater(() -> observable.setState(ConnectState.CANCELLED));
            } catch(Exception ex) {
                Platform.runLater(() -> {
                    observable.setException(ex);
                    observable.setState(ConnectState.FAILED);
                });
            }

        });

        return observable;
    }

}
