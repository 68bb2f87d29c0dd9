package com.gluonhq.cloudlink.client.data;

import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservable;
import com.gluonhq.impl.cloudlink.server.CloudLinkServer;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Opens the shared test set-up of {@link CloudTestSupport} (one local server, private storage,
 * JavaFX) to the tests of the other client packages, and adds helpers for failures and for
 * running with a system property set.
 */
public abstract class ClientJobsSupport extends CloudTestSupport {

    public static final CloudLinkServer SERVER = CloudTestSupport.SERVER;
    public static final Path STORAGE = CloudTestSupport.STORAGE;

    /** A body run while a system property is set. */
    public interface Body {
        void run() throws Exception;
    }

    public static String newId() {
        return CloudTestSupport.newId();
    }

    public static void await(Supplier<Boolean> condition) throws Exception {
        CloudTestSupport.await(condition);
    }

    public static void eventually(Callable<Boolean> condition) throws Exception {
        CloudTestSupport.eventually(condition);
    }

    public static <T> T fx(Supplier<T> supplier) throws Exception {
        return CloudTestSupport.fx(supplier);
    }

    public static void done(GluonObservable observable) throws Exception {
        CloudTestSupport.done(observable);
    }

    /** Waits until the observable has FAILED and returns its exception. */
    public static Throwable failed(GluonObservable observable) throws Exception {
        await(() -> observable.getState() == ConnectState.FAILED);
        return observable.getException();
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

    /** The URL of a local port nothing listens on. */
    public static String deadHost() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    private static void set(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
