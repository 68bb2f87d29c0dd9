package com.gluonhq.charm.glisten;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.mvc.View;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * A MobileApplication for tests: started in its own window on the FX thread, with helpers to run
 * code there and wait for the scene.
 */
public class TestApp extends MobileApplication {

    public Stage stage;

    /**
     * Starts the toolkit once, then creates and starts an app whose views are registered by setup.
     */
    public static TestApp start(Consumer<TestApp> setup) {
        startToolkit();
        return fx(() -> {
            TestApp app = new TestApp();
            setup.accept(app);
            app.stage = new Stage();
            app.start(app.stage);
            app.stage.getScene().getRoot().applyCss();
            app.stage.getScene().getRoot().layout();
            return app;
        });
    }

    /** Starts the JavaFX toolkit unless it runs already. */
    public static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        Platform.setImplicitExit(false);
    }

    /** A view of that name showing a label. */
    public static View view(String name) {
        return new View(name, new javafx.scene.control.Label(name));
    }

    public void close() {
        fx(() -> stage.close());
    }

    /** Runs the call on the FX thread (at once when already there) and returns its result. */
    public static <T> T fx(Callable<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        if (Platform.isFxApplicationThread()) {
            try {
                return call.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }

    public static void fx(Runnable run) {
        fx(() -> {
            run.run();
            return null;
        });
    }

    /** Lets a pulse pass and lays the scene out. */
    public void pulse() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        fx(() -> {
            stage.getScene().getRoot().applyCss();
            stage.getScene().getRoot().layout();
        });
    }

    /** Waits up to 5 s for the condition, checked on the FX thread. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!fx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 5 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Fires a primary mouse press at the node, as a tap does. */
    public static void press(Node node) {
        mouse(node, MouseEvent.MOUSE_PRESSED);
    }

    /** Fires a primary mouse click at the node. */
    public static void click(Node node) {
        mouse(node, MouseEvent.MOUSE_CLICKED);
    }

    private static void mouse(Node node, javafx.event.EventType<MouseEvent> type) {
        Event.fireEvent(node, new MouseEvent(type, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }
}
