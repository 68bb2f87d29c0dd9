package com.gluonhq.cloudlink.client.user;

import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.converter.JsonIterableInputConverter;
import com.gluonhq.connect.provider.DataProvider;
import com.gluonhq.connect.provider.ListDataReader;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.user.AuthenticationViewFactory;
import com.gluonhq.impl.cloudlink.client.user.LoginMethodImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Signs the user of the application in. The sign-in is shown by the {@link AuthenticationView}
 * from AuthenticationViewFactory; this client gives it the login methods of the application and
 * receives the outcome.
 */
public class UserClient implements AuthenticationProvider {

    private User user;
    // The callers waiting for the sign-in under way, or null. authenticate and the view's outcome
    // both run on the JavaFX thread, so the list needs no lock.
    private List<BiConsumer<User, String>> waiting;

    public boolean isAuthenticated() {
        return user != null;
    }

    /**
     * Calls onSuccess with the signed-in user, at once when already signed in; otherwise shows
     * the authentication view. Exactly one of the two callbacks is called, onFailure with the
     * reason when there is no view or the sign-in fails or is aborted. Call it on the JavaFX
     * thread; while a sign-in is under way, a call waits for its outcome.
     */
    public void authenticate(Consumer<User> onSuccess, Consumer<String> onFailure) {
        if (isAuthenticated()) {
            onSuccess.accept(user);
            return;
        }
        BiConsumer<User, String> caller = (u, message) -> {
            if (u != null) {
                onSuccess.accept(u);
            } else {
                onFailure.accept(message);
            }
        };
        if (waiting != null) {
            waiting.add(caller);
            return;
        }
        AuthenticationView view = AuthenticationViewFactory.getAuthenticationView();
        if (view == null) {
            onFailure.accept("No authentication view available.");
            return;
        }
        List<BiConsumer<User, String>> callers = new ArrayList<>(List.of(caller));
        waiting = callers;
        view.setAuthenticationProvider(this);
        view.authenticate(new Authenticator() {
            @Override
            public void connected(User connectedUser) {
                if (waiting == callers && connectedUser != null) {
                    user = connectedUser;
                    end(connectedUser, null);
                }
            }

            @Override
            public void failed(String message) {
                fail(message);
            }

            @Override
            public void aborted(String message) {
                fail(message);
            }

            @Override
            public void finished() {
                fail("Sign-in ended without a user.");
            }

            private void fail(String message) {
                if (waiting == callers) {
                    end(null, message);
                }
            }

            private void end(User connectedUser, String message) {
                waiting = null;
                callers.forEach(c -> c.accept(connectedUser, message));
            }
        });
    }

    /**
     * Reads the application's login methods from the user service: GET {user}/client/loginMethods
     * answers a JSON array of {"identifier","method","configuration"}; an error status fails the list.
     */
    @Override
    public GluonObservableList<LoginMethodImpl> retrieveLoginMethods() {
        CloudLinkConfiguration configuration = CloudLinkConfiguration.get();
        RestClient restClient = RestClient.create()
                .method("GET")
                .host(configuration.getHost("user"))
                .path("/client/loginMethods")
                .readTimeout(30000)
                .connectTimeout(30000)
                .consumerKey(configuration.getApplicationKey())
                .consumerSecret(configuration.getApplicationSecret());
        return DataProvider.retrieveList(new ListDataReader<LoginMethodImpl>() {
            @Override
            public GluonObservableList<LoginMethodImpl> newGluonObservableList() {
                return new GluonObservableList<>();
            }

            @Override
            public Iterator<LoginMethodImpl> iterator() throws IOException {
                RestDataSource source = restClient.createRestDataSource();
                InputStream in = source.getInputStream();
                // an error answer fails the list, so the view offers to retry
                if (source.getResponseCode() >= 400) {
                    throw new IOException("Login methods not loaded: " + source.getResponseCode() + " " + source.getResponseMessage());
                }
                JsonIterableInputConverter<LoginMethodImpl> converter = new JsonIterableInputConverter<>(LoginMethodImpl.class);
                converter.setInputStream(in);
                return converter.iterator();
            }
        });
    }
}
