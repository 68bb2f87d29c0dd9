/*
 * Drives the sign-in views of a real JavaFX MobileApplication against a CloudLinkServer started on
 * a free port. Every read or change of the scene goes through fx, which runs a task on the FX
 * thread and blocks the test thread for its result. waitFor polls a condition through fx until it
 * holds. Outcome records what authenticate reports back, and click and submit find buttons and
 * form fields by their child index. Tests start a sign-in, act on the shown view, then check the
 * callbacks, isAuthenticated and that the home view is back, so each test leaves the application
 * on its home view.
 */
package com.gluonhq.impl.charm.glisten.connect.view;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.cloudlink.client.data.DataClient;
import com.gluonhq.cloudlink.client.data.DataClientBuilder;
import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.cloudlink.client.user.LoginMethod;
import com.gluonhq.cloudlink.client.user.User;
import com.gluonhq.cloudlink.client.user.UserClient;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.provider.DataProvider;
import com.gluonhq.impl.cloudlink.server.CloudLinkServer;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sign-in chain as an app joins it: a UserClient (alone or inside a DataClient) shows the
 * sign-in views of a running application against the local cloud server. The failing list runs
 * first, before any other sign-in has a list load under way.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignInTest {

    /**
     * System property naming the cloud server's base URL, set in startAll so clients made later in
     * the tests reach the local server.
     */
    private static final String HOST = "com.gluonhq.cloudlink.client.host";
    private static CloudLinkServer server;
    private static App app;

    /** An application whose home view is a plain label. */
    static class App extends MobileApplication {
        /**
         * Kept in a field so tests can check home.isShowing() after a sign-in ends.
         */
        final View home = new View(new Label("home"));

        App() {
            addViewFactory(HOME_VIEW, () -> home);
        }
    }

    /** Records the outcome of one UserClient.authenticate call. */
    static class Outcome {
        /**
         * Each callback appends one entry, so the list shows both which outcome fired and that it
         * fired only once.
         */
        final List<String> calls = new ArrayList<>();
        User user;

        /**
         * Starts the sign-in on the FX thread; fx returns once authenticate returns, not when the
         * sign-in ends, and the callbacks fill the fields later.
         */
        void start(UserClient client) {
            fx(() -> {
                client.authenticate(u -> { user = u; calls.add("success"); }, m -> calls.add("failure:" + m));
                return null;
            });
        }
    }

    @BeforeAll
    static void startAll() throws Exception {
        // Port 0 lets the server choose a free port, which is why getPort is read afterwards.
        server = CloudLinkServer.start(0, Files.createTempDirectory("sign-in"));
        System.setProperty(HOST, "http://127.0.0.1:" + server.getPort());
        // Starts the JavaFX toolkit once for the class; runLater in fx and creating a Stage both
        // need it running.
        Platform.startup(() -> { });
        // The Stage is created and the app started on the FX thread, as JavaFX requires.
        app = fx(() -> {
            App a = new App();
            a.start(new Stage());
            return a;
        });
    }

    @AfterAll
    static void stopAll() {
        server.stop();
        // Clears the host property so other test classes do not reach the stopped server.
        System.clearProperty(HOST);
    }

    @Test
    @Order(1)
    void signInViewListsMethodsRetriesAndBackAborts() throws Exception {
        // A login-method file that is not valid JSON makes the method list fail to load, which
        // should show the retry view.
        server.putFile("loginMethods.json", "broken".getBytes(StandardCharsets.UTF_8));
        Outcome outcome = new Outcome();
        outcome.start(new UserClient());
        View view = authView();
        waitFor(() -> view.getCenter() instanceof VBox);
        VBox retry = (VBox) view.getCenter();
        assertTrue(retry.getStyleClass().contains("retry-view"));
        // In the retry view, child 1 is the message label and child 2 the retry button.
        assertEquals("Cannot load login methods right now.", ((Label) retry.getChildren().get(1)).getText());
        assertEquals("Sign In", ((Label) app.getAppBar().getTitle()).getText());

        // With the broken file removed, the retried load is expected to list GITHUB, PASSWORD and
        // CUSTOM in that order.
        Files.delete(server.getMediaDir().resolve("loginMethods.json"));
        fx(() -> ((Button) retry.getChildren().get(2)).fire());
        waitFor(() -> view.getCenter() instanceof FlowPane);
        assertEquals(List.of(LoginMethod.Type.GITHUB, LoginMethod.Type.PASSWORD, LoginMethod.Type.CUSTOM),
                fx(() -> loginButtons().stream().map(b -> ((LoginMethod) b.getUserData()).getType()).toList()));

        // The back icon aborts the sign-in: the failure callback fires once with "Back button
        // pressed" and the home view returns.
        fx(() -> ((ButtonBase) app.getAppBar().getNavIcon()).fire());
        assertEquals(List.of("failure:Back button pressed"), outcome.calls);
        assertTrue(app.home.isShowing());
    }

    @Test
    void webSignInConnects() throws Exception {
        UserClient client = new UserClient();
        Outcome outcome = new Outcome();
        outcome.start(client);
        // Choosing GITHUB shows a NetworkConnectView, and the sign-in then completes without
        // further input as "github-user".
        assertInstanceOf(NetworkConnectView.class, click(LoginMethod.Type.GITHUB));
        waitFor(() -> !outcome.calls.isEmpty());
        assertEquals(List.of("success"), outcome.calls);
        assertEquals("github-user", outcome.user.getLogin());
        assertTrue(client.isAuthenticated());
        assertTrue(app.home.isShowing());
    }

    @Test
    void passwordSignUpLoginAndCustomLogin() throws Exception {
        Outcome signUp = new Outcome();
        signUp.start(new UserClient());
        // forms[0] is the login form and forms[1] the sign-up form; child 6 of the login form
        // switches to sign-up.
        GridPane[] forms = forms(click(LoginMethod.Type.PASSWORD));
        fx(() -> ((ButtonBase) forms[0].getChildren().get(6)).fire());
        // The sign-up form takes name, username and password in field order, and child 7 submits;
        // "Ann" is the display name and "ann" the login.
        Label signUpError = submit(forms[1], 7, "Ann", "ann", "secret");
        waitFor(() -> !signUp.calls.isEmpty());
        assertEquals(List.of("success"), signUp.calls);
        assertEquals("Ann", signUp.user.getName());
        assertTrue(app.home.isShowing());

        Outcome login = new Outcome();
        login.start(new UserClient());
        click(LoginMethod.Type.PASSWORD);
        // Reuses the forms found in the first sign-in, so the password view is expected to be the
        // same instance when shown again; signing up "ann" again must fail.
        submit(forms[1], 7, "Ann", "ann", "other");
        waitFor(() -> !signUpError.getText().isEmpty());
        assertEquals("Username ann is already taken.", signUpError.getText());
        // Child 8 of the sign-up form switches back to the login form.
        fx(() -> ((ButtonBase) forms[1].getChildren().get(8)).fire());
        Label error = submit(forms[0], 5, "ann", "wrong");
        waitFor(() -> !error.getText().isEmpty());
        assertEquals("Wrong username or password.", error.getText());
        // A wrong password only sets the message; no callback fires, so the sign-in stays open for
        // another try.
        assertTrue(login.calls.isEmpty());
        submit(forms[0], 5, "ann", "secret");
        waitFor(() -> !login.calls.isEmpty());
        assertEquals(List.of("success"), login.calls);
        assertEquals("ann", login.user.getLogin());
        // submit cleared the message, and a successful login must leave it empty.
        assertEquals("", error.getText());

        Outcome custom = new Outcome();
        custom.start(new UserClient());
        GridPane[] customForms = forms(click(LoginMethod.Type.CUSTOM));
        // The same password view is shown for CUSTOM, but its sign-up switch must be hidden.
        assertFalse(customForms[0].getChildren().get(6).isVisible(), "no sign-up for CUSTOM");
        submit(customForms[0], 5, "ann", "secret");
        waitFor(() -> !custom.calls.isEmpty());
        assertEquals(List.of("success"), custom.calls);
        assertEquals("ann", custom.user.getLogin());
    }

    @Test
    void twoDataJobsShareOneSignIn() throws Exception {
        String target = URLEncoder.encode("{\"value\":\"Milk\"}", StandardCharsets.UTF_8);
        // Seeds the "groceries" list with "Milk" by posting straight to the server, without going
        // through a client or a sign-in.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/client/addToList?identifier=groceries&objectIdentifier=m1&target=" + target))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        DataClient dataClient = DataClientBuilder.create().authenticateWith(new UserClient())
                .operationMode(OperationMode.CLOUD_ONLY).build();
        // Two reads on one DataClient, so both wait on the same sign-in of its UserClient.
        Callable<List<GluonObservableList<String>>> twoReads = () -> List.of(
                DataProvider.retrieveList(dataClient.createListDataReader("groceries", String.class)),
                DataProvider.retrieveList(dataClient.createListDataReader("groceries", String.class)));
        List<GluonObservableList<String>> aborted = fx(twoReads);
        authView();
        fx(() -> ((ButtonBase) app.getAppBar().getNavIcon()).fire());
        // Backing out of that one sign-in must fail both pending reads.
        waitFor(() -> aborted.stream().allMatch(l -> l.getState() == ConnectState.FAILED));

        // A second pair of reads after the abort, showing that an aborted sign-in does not stop a
        // new one from starting.
        List<GluonObservableList<String>> lists = fx(twoReads);
        GridPane[] forms = forms(click(LoginMethod.Type.PASSWORD));
        // both lists wait for the sign-in
        assertTrue(lists.stream().allMatch(l -> l.getState() == ConnectState.RUNNING));
        submit(forms[1], 7, "Bob", "bob", "pw");
        // One sign-up as "bob" must let both reads finish with the seeded item.
        waitFor(() -> lists.stream().allMatch(l -> l.getState() == ConnectState.SUCCEEDED));
        // Lists are copied on the FX thread, since their contents change there.
        assertEquals(List.of(List.of("Milk"), List.of("Milk")), fx(() -> lists.stream().map(List::copyOf).toList()));
        assertTrue(app.home.isShowing());
    }

    @Test
    void callbackActionsEndTheSignIn() throws Exception {
        // Each case pairs a callback payload with the single outcome expected: CONNECT needs a
        // user object, FAILURE passes its message on, DENIED counts as a cancel, and any other
        // action ends without a user.
        String[][] cases = {
                {"{\"action\":\"CONNECT\",\"user\":{\"key\":\"k1\",\"login\":\"joe\"}}", "success"},
                {"{\"action\":\"CONNECT\"}", "failure:Sign-in ended without a user."},
                {"{\"action\":\"FAILURE\",\"message\":\"provider down\"}", "failure:provider down"},
                {"{\"action\":\"DENIED\"}", "failure:User cancelled the connect process."},
                {"{\"action\":\"OTHER\"}", "failure:Sign-in ended without a user."}};
        for (String[] c : cases) {
            UserClient client = new UserClient();
            Outcome outcome = new Outcome();
            outcome.start(client);
            GlistenAuthenticationView view = (GlistenAuthenticationView) authView();
            fx(() -> {
                // A payload with no action is sent first; since only one outcome is recorded, it
                // must be ignored and the sign-in must stay open for the real payload.
                view.authenticated("{\"note\":\"no action\"}");
                view.authenticated(c[0]);
                return null;
            });
            assertEquals(List.of(c[1]), outcome.calls, c[0]);
            // The client is authenticated only in the success case.
            assertEquals(c[1].equals("success"), client.isAuthenticated());
            assertTrue(app.home.isShowing());
        }
    }

    @Test
    void customButtonFallsBackToPasswordImage() throws Exception {
        Outcome outcome = new Outcome();
        outcome.start(new UserClient());
        View view = authView();
        // Waits until all three buttons exist, because the CUSTOM button is read by its index, 2.
        waitFor(() -> view.getCenter() instanceof FlowPane && loginButtons().size() == 3);
        ImageView custom = fx(() -> loginButtons().get(2));
        ImageView password = fx(() -> loginButtons().get(1));
        assertEquals(LoginMethod.Type.CUSTOM, ((LoginMethod) custom.getUserData()).getType());
        assertFalse(custom.getImage().isError());
        // The CUSTOM image must load without error and match the PASSWORD image's width, showing
        // the password image was used in its place.
        assertEquals(password.getImage().getWidth(), custom.getImage().getWidth());
        // Backs out so the next test starts from the home view.
        fx(() -> ((ButtonBase) app.getAppBar().getNavIcon()).fire());
    }

    /**
     * Waits for the sign-in view to be registered, fetches it and then waits until it shows, since
     * authenticate puts it up asynchronously.
     */
    private static View authView() throws Exception {
        waitFor(() -> app.isViewPresent(GlistenAuthenticationView.AUTHENTICATION_VIEW));
        View view = fx(() -> app.retrieveView(GlistenAuthenticationView.AUTHENTICATION_VIEW).get());
        waitFor(view::isShowing);
        return view;
    }

    private static List<ImageView> loginButtons() {
        // Reads the scene graph directly, so callers must already be on the FX thread, as they are
        // inside fx or waitFor.
        FlowPane pane = (FlowPane) app.retrieveView(GlistenAuthenticationView.AUTHENTICATION_VIEW).get().getCenter();
        return pane.getChildren().stream().map(ImageView.class::cast).toList();
    }

    /** Waits for the sign-in view's button of that type and clicks it; returns the view shown. */
    private static View click(LoginMethod.Type type) throws Exception {
        View view = authView();
        waitFor(() -> view.getCenter() instanceof FlowPane && loginButtons().stream()
                .anyMatch(b -> ((LoginMethod) b.getUserData()).getType() == type));
        return fx(() -> {
            ImageView button = loginButtons().stream().filter(b -> ((LoginMethod) b.getUserData()).getType() == type).findFirst().get();
            // A single primary-button click at (0,0), the event type the login buttons are clicked
            // with here.
            button.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, false, null));
            // The view for a method is named "charm/glisten.connect_" plus the type, and it must
            // already show when the click returns.
            View shown = app.retrieveView("charm/glisten.connect_" + type).get();
            assertTrue(shown.isShowing());
            return shown;
        });
    }

    /** The login and sign-up forms of a PasswordView. */
    private static GridPane[] forms(View passwordView) {
        // The password view stacks the login form at index 0 and the sign-up form at index 1.
        StackPane pane = (StackPane) passwordView.getCenter();
        return new GridPane[] {(GridPane) pane.getChildren().get(0), (GridPane) pane.getChildren().get(1)};
    }

    /**
     * Clears the form's message, types the texts into its text fields in order and fires the
     * button at the given child index; returns the message label.
     */
    private static Label submit(GridPane form, int button, String... texts) {
        return fx(() -> {
            Label error = (Label) form.getChildren().get(0);
            // Cleared first, so a test waiting for a non-empty message sees only the answer to
            // this submission.
            error.setText("");
            // Text fields are taken in child order, which fixes the order that texts must be given
            // in.
            List<TextField> fields = form.getChildren().stream().filter(TextField.class::isInstance).map(TextField.class::cast).toList();
            for (int i = 0; i < texts.length; i++) {
                fields.get(i).setText(texts[i]);
            }
            ((ButtonBase) form.getChildren().get(button)).fire();
            return error;
        });
    }

    static void fx(Runnable task) {
        fx(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Queues the task on the FX thread and blocks for up to 20 seconds. An exception from the
     * task, or a timeout, surfaces as an AssertionError. Calling this from the FX thread itself
     * would block that thread, so the queued task could not run and the call would time out.
     */
    static <T> T fx(Callable<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Completing from inside runLater passes both the result and any thrown error back
                // to the waiting thread.
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 checks with 50 ms pauses, about the 15 s named in the error, plus the time
        // each check spends on the FX thread.
        for (int i = 0; i < 300; i++) {
            if (fx(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in 15 s");
    }
}
