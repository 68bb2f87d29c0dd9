/*
 * Acts as the sign-in hub, showing one image button per registered login method. Each button
 * switches to a per-type view, which is registered lazily as a factory: a PasswordView for
 * PASSWORD and a NetworkConnectView for the other types. authenticate stores the caller's
 * consumer, registers this instance under AUTHENTICATION_VIEW and shows it. The child views later
 * call authenticated with the response content, which reaches the consumer before navigating back.
 * Pressing back here passes null to the consumer instead.
 */
package com.gluonhq.impl.charm.glisten.connect.view;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.application.ViewStackPolicy;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.connect.gluoncloud.AuthenticationView;
import com.gluonhq.connect.gluoncloud.GluonClient;
import com.gluonhq.connect.gluoncloud.LoginMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class GlistenAuthenticationView extends View implements AuthenticationView {
    
    public static final String AUTHENTICATION_VIEW = "charm/glisten.authentication";
    
    /**
     * Caches one Image per login type so repeated buttons for the same type reuse the decoded
     * resource.
     */
    private final Map<LoginMethod.Type, Image> imageCache = new HashMap<>();
    
    private GluonClient gluonClient;
    
    /**
     * Set by authenticate and receives either the authentication content or null when the user
     * backs out.
     */
    private Consumer<String> contentConsumer;
    
    private final VBox loginButtons;
    
    public GlistenAuthenticationView() {
        super(AUTHENTICATION_VIEW);
        loginButtons = new VBox(15);
        setCenter(loginButtons);
        loginButtons.setAlignment(Pos.CENTER);
    }

    @Override
    protected void updateAppBar(AppBar appBar) {
        appBar.setNavIcon(MaterialDesignIcon.ARROW_BACK.button(e -> {
            if (contentConsumer != null) {
                // The null tells the caller that sign-in was abandoned.
                contentConsumer.accept(null);                
            }
            MobileApplication.getInstance().switchToPreviousView();
        }));
        appBar.setTitleText("Sign In");
    }    
    
    private String getImageName(LoginMethod.Type loginType) {
        String imageName = null;
        // The switch has no default, so a type not listed here yields a null name.
        switch(loginType) {
            case FACEBOOK: imageName = "facebook.png"; break;
            case GITHUB: imageName = "github.png"; break;
            case GOOGLE_PLUS: imageName = "googleplus.png"; break;
            case TWITTER: imageName = "twitter.png"; break;
            case PASSWORD: imageName = "password.png"; break;
        }
        return imageName;
    }
    private Image getImage(LoginMethod.Type loginType) {
        Image image = imageCache.get(loginType);
        // A type with no image name is not cached and returns null, leaving its button's ImageView
        // empty.
        if (image == null) {
            final String imageName = getImageName(loginType);
            if (imageName != null) {
                // The resource name has no leading slash, so it is resolved relative to this
                // class's package.
                image = new Image(GlistenAuthenticationView.class.getResourceAsStream(imageName));
                imageCache.put(loginType, image);
            }
        }
        return image;
    }

    public GluonClient getGluonClient() {
        return gluonClient;
    }

    public void setGluonClient(GluonClient gluonClient) {
        this.gluonClient = gluonClient;
    }

    public void addLoginMethod(LoginMethod loginMethod) {
        if (MobileApplication.getInstance() != null) {
            // The view name is derived from the type, e.g. PASSWORD gives
            // "charm/glisten.connect_PASSWORD", so each type gets at most one view.
            final String viewName = "charm/glisten.connect_" + loginMethod.getType().name();
            // If a view with that name is already retrievable, nothing is registered and no second
            // button is added.
            if (! MobileApplication.getInstance().retrieveView(viewName).isPresent()) {
                if (loginMethod.getType().equals(LoginMethod.Type.PASSWORD)) {
                    MobileApplication.getInstance().addViewFactory(viewName, () -> new PasswordView(this, loginMethod));
                } else {
                    MobileApplication.getInstance().addViewFactory(viewName, () -> new NetworkConnectView(this, loginMethod));
                }
                final ImageView button = new ImageView(getImage(loginMethod.getType()));
                button.setPreserveRatio(true);
                button.setSmooth(true);
                // The LoginMethod is attached to the button as user data.
                button.setUserData(loginMethod);
                button.setOnMouseClicked(e -> MobileApplication.getInstance().switchView(viewName, ViewStackPolicy.SKIP));
                loginButtons.getChildren().add(button);
            }
        }
    }

    @Override
    public void authenticate(Consumer<String> contentConsumer) {
        if (MobileApplication.getInstance() != null) {
            // The consumer is replaced on each call, so only the most recent caller receives the
            // result.
            this.contentConsumer = contentConsumer;
            if (! MobileApplication.getInstance().isViewPresent(AUTHENTICATION_VIEW)) {
                // This same instance is returned by the factory, so the login buttons added
                // earlier stay on screen.
                MobileApplication.getInstance().addViewFactory(AUTHENTICATION_VIEW, () -> this);
            }
            MobileApplication.getInstance().switchView(AUTHENTICATION_VIEW, ViewStackPolicy.USE);
        }
    }

    @Override
    public void authenticated(final String content) {
        if (MobileApplication.getInstance() != null) {
            // Expects authenticate to have run first, so that contentConsumer is set.
            contentConsumer.accept(content);
            MobileApplication.getInstance().switchToPreviousView();
        }
    }
}
