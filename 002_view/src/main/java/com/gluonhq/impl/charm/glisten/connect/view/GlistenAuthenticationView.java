/*
 * Presents a sign-in screen where each available login method is a clickable image, and routes the
 * chosen method's result back to an `Authenticator`. `authenticate` stores the authenticator,
 * registers this same instance as a view factory and switches to it. `setAuthenticationProvider`
 * fetches login methods asynchronously. On success it adds one button per type and registers a
 * per-type view, either a `PasswordView` or a `NetworkConnectView`; on failure a retry panel
 * replaces the buttons. Those per-type views call `authenticated` with a JSON string, which
 * notifies the stored authenticator and leaves the view, so `authenticate` must have stored one
 * first.
 */
package com.gluonhq.impl.charm.glisten.connect.view;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.application.ViewStackPolicy;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.cloudlink.client.media.MediaClient;
import com.gluonhq.cloudlink.client.user.AuthenticationProvider;
import com.gluonhq.cloudlink.client.user.AuthenticationView;
import com.gluonhq.cloudlink.client.user.Authenticator;
import com.gluonhq.cloudlink.client.user.LoginMethod;
import com.gluonhq.cloudlink.client.user.User;
import com.gluonhq.cloudlink.client.user.UserUtil;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableList;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * Glisten-based `AuthenticationView`; one instance is both the screen and the object every
 * per-type login view reports back to.
 */
public class GlistenAuthenticationView extends View implements AuthenticationView {
    
    private static final Logger LOG = Logger.getLogger(GlistenAuthenticationView.class.getName());

    /**
     * Name under which this instance is registered; `NetworkConnectView`'s back button also
     * switches to it.
     */
    public static final String AUTHENTICATION_VIEW = "charm/glisten.authentication";

    private MediaClient mediaClient;
    /**
     * Images keyed by login method, so refetching methods or rebuilding buttons reuses loaded
     * images instead of reloading resources or media.
     */
    private final Map<LoginMethod, Image> imageCache = new HashMap<>();

    /**
     * Null until `authenticate` runs; the back button checks for null, but `authenticated` uses it
     * directly.
     */
    private Authenticator authenticator;
    /**
     * Installed as the center by the constructor; a failed fetch swaps the center for the retry
     * panel and a later success puts this pane back.
     */
    private final FlowPane loginButtons;

    public GlistenAuthenticationView() {
        loginButtons = new FlowPane();
        loginButtons.setAlignment(Pos.CENTER);
        loginButtons.setHgap(15d);
        loginButtons.setVgap(15d);
        loginButtons.getStyleClass().add("login-buttons");
        setCenter(loginButtons);
        getStyleClass().add("glisten-authentication-view");
    }

    @Override
    public void authenticate(Authenticator authenticator) {
        // Without an `AppManager` nothing happens, and the authenticator is not stored either.
        if (AppManager.getInstance() != null) {
            this.authenticator = authenticator;
            if (!AppManager.getInstance().isViewPresent(AUTHENTICATION_VIEW)) {
                // The factory hands back this same instance, so registering once is enough and
                // later calls skip it.
                AppManager.getInstance().addViewFactory(AUTHENTICATION_VIEW, () -> this);
            }
            AppManager.getInstance().switchView(AUTHENTICATION_VIEW, ViewStackPolicy.USE);
        }
    }

    @Override
    public void setAuthenticationProvider(AuthenticationProvider authenticationProvider) {
        fetchLoginMethods(authenticationProvider);
    }

    @Override
    protected void updateAppBar(AppBar appBar) {
        // Back reports an abort to the authenticator before leaving, but does not call `finished`
        // as `authenticated` does.
        appBar.setNavIcon(MaterialDesignIcon.ARROW_BACK.button(e -> {
            if (authenticator != null) {
                authenticator.aborted("Back button pressed");
            }
            AppManager.getInstance().switchToPreviousView();
        }));
        appBar.setTitleText("Sign In");
    }

    /**
     * Bundled resource name per type; `CUSTOM` reuses the password image as its fallback, and any
     * other type yields null, which `getImage` turns into a null image without caching.
     */
    private String getImageName(LoginMethod.Type loginType) {
        switch(loginType) {
            case FACEBOOK:
                return "facebook.png";
            case GITHUB:
                return "github.png";
            case GOOGLE_PLUS:
                return "googleplus.png";
            case TWITTER:
                return "twitter.png";
            case PASSWORD:
                return "password.png";
            case CUSTOM:
                return "password.png";
        }
        return null;
    }

    /**
     * Cache first; for `CUSTOM`, an optional "image" property is loaded through a lazily created
     * `MediaClient`, else the bundled image is used; other types load their bundled resource.
     */
    private Image getImage(LoginMethod loginMethod) {
        Image image = imageCache.get(loginMethod);
        if (image == null) {
            if (loginMethod.getType() == LoginMethod.Type.CUSTOM) {
                Optional<String> media = loginMethod.getProperty("image");
                if (media.isPresent()) {
                    if (mediaClient == null) {
                        mediaClient = new MediaClient();
                    }
                    try {
                        image = mediaClient.loadImage(media.get());
                        imageCache.put(loginMethod, image);
                    } catch (IOException e) {
                        LOG.log(Level.WARNING, "Failed to load Media Image, falling back to basic image.");
                    }
                }
                // True both when the property is absent and when loading it threw, so either case
                // falls back to the bundled image.
                if (!imageCache.containsKey(loginMethod)) {
                    image = new Image(GlistenAuthenticationView.class.getResourceAsStream(
                            getImageName(loginMethod.getType())));
                    imageCache.put(loginMethod, image);
                }
            } else {
                String imageName = getImageName(loginMethod.getType());
                if (imageName != null) {
                    image = new Image(GlistenAuthenticationView.class.getResourceAsStream(imageName));
                    imageCache.put(loginMethod, image);
                }
            }
        }
        return image;
    }

    private void addLoginMethod(final LoginMethod loginMethod) {
        if (AppManager.getInstance() != null) {
            // For example, type `GITHUB` gives "charm/glisten.connect_GITHUB", the same name
            // `onLoginMethodClicked` rebuilds from the type name.
            final String viewName = "charm/glisten.connect_" + loginMethod.getType().name();
            // An existing view means this type was already added, by an earlier fetch or an
            // earlier method of the same type, so no duplicate factory or button is created.
            if (!AppManager.getInstance().retrieveView(viewName).isPresent()) {
                if (loginMethod.getType().equals(LoginMethod.Type.PASSWORD) ||
                    loginMethod.getType().equals(LoginMethod.Type.CUSTOM)) {
                    AppManager.getInstance().addViewFactory(viewName,
                            () -> new PasswordView(this, loginMethod));
                } else {
                    AppManager.getInstance().addViewFactory(viewName,
                            () -> new NetworkConnectView(this, loginMethod));
                }

                ImageView button = new ImageView(getImage(loginMethod));
                button.setPickOnBounds(true);
                button.setPreserveRatio(true);
                button.setSmooth(true);
                // The button carries its login method as user data; the click handler is picked by
                // type name.
                button.setUserData(loginMethod);
                button.setOnMouseClicked(LoginMethodHandler.forLoginType(loginMethod.getType().name()));
                loginButtons.getChildren().add(button);
            }
        }
    }

    /**
     * The click on the button of a login type: shows the view registered for that type.
     */
    static void onLoginMethodClicked(String loginType, MouseEvent event) {
        AppManager.getInstance().switchView("charm/glisten.connect_" + loginType, ViewStackPolicy.SKIP);
    }

    private void fetchLoginMethods(AuthenticationProvider authenticationProvider) {
        final GluonObservableList<? extends LoginMethod> observable = authenticationProvider.retrieveLoginMethods();

        // Each call builds a new list and listener; the listener stays attached after success but
        // detaches itself on failure.
        observable.stateProperty().addListener(new ChangeListener<ConnectState>() {
            @Override
            public void changed(ObservableValue<? extends ConnectState> ob, ConnectState ov, ConnectState nv) {
                switch (nv) {
                    case SUCCEEDED:
                        for (final LoginMethod loginMethod : observable) {
                            addLoginMethod(loginMethod);
                        }
                        // Restores the buttons if an earlier failure had replaced them with the
                        // retry panel.
                        setCenter(loginButtons);
                        break;
                    case FAILED:
                        // Detached so this failed list cannot fire again; a retry works on a fresh
                        // list and listener.
                        observable.stateProperty().removeListener(this);
                        setCenter(loadRetryView(authenticationProvider));
                        break;
                }
            }
        });
    }

    private VBox loadRetryView(AuthenticationProvider authenticationProvider) {
        final Button retry = new Button("Retry");
        // Retry starts a full new fetch; the retry panel stays until that fetch succeeds or fails.
        retry.setOnAction(e -> fetchLoginMethods(authenticationProvider));

        final Node graphic = MaterialDesignIcon.WARNING.graphic();
        graphic.getStyleClass().add("graphic");

        final Label message = new Label("Cannot load login methods right now.");
        message.getStyleClass().add("message");

        final VBox vBox = new VBox(10, graphic, message, retry);
        vBox.setAlignment(Pos.CENTER);
        vBox.getStyleClass().add("retry-view");
        return vBox;
    }

    /**
     * Expects a JSON object and acts only when it has an "action" key. For example,
     * {"action":"FAILURE","message":"m"} calls `failed("m")`, returns to the previous view and
     * calls `finished`. An unknown action, or `CONNECT` with a user that converts to null, skips
     * notification but still returns and finishes.
     */
    void authenticated(String content) {
        // A null config map gives a default reader factory; try-with-resources closes the reader.
        try (JsonReader reader = Json.createReaderFactory(null).createReader(new StringReader(content))) {
            JsonObject jsonResponse = reader.readObject();
            if (jsonResponse.containsKey("action")) {
                switch (jsonResponse.getString("action")) {
                    case "CONNECT":
                        final User user = UserUtil.fromJson(jsonResponse.getJsonObject("user"));
                        if (user != null) {
                            authenticator.connected(user);
                        }
                        break;
                    case "FAILURE":
                        authenticator.failed(jsonResponse.getString("message"));
                        break;
                    case "DENIED":
                        authenticator.aborted("User cancelled the connect process.");
                        break;
                }

                // `finished` is still called when there is no `AppManager`; only the navigation is
                // skipped.
                if (AppManager.getInstance() != null) {
                    AppManager.getInstance().switchToPreviousView();
                }
                authenticator.finished();
            }
        }
    }
}
