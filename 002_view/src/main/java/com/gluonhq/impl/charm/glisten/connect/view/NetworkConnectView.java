/*
 * Signs in through a provider's web page. Each time the view shows, a `WebView` loads the login
 * method's connect URL. Once navigation reaches the callback URL, the next loaded document's body
 * text is forwarded to `GlistenAuthenticationView.authenticated` if it is wrapped in braces. The
 * app bar's progress bar follows the web engine's load worker.
 */
package com.gluonhq.impl.charm.glisten.connect.view;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.application.ViewStackPolicy;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.cloudlink.client.user.LoginMethod;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class NetworkConnectView extends View {

    private static final Logger LOGGER = Logger.getLogger(NetworkConnectView.class.getName());

    // set once the web engine has reached the callback url, so the next document holds the user response
    private boolean readyToReadUser = false;

    /**
     * `view` receives the callback result; `loginMethod` supplies the connect and callback URLs.
     */
    public NetworkConnectView(GlistenAuthenticationView view, LoginMethod loginMethod) {
        super(new WebView());

        final WebView webView = (WebView) getCenter();
        final WebEngine engine = webView.getEngine();
        engine.locationProperty().addListener((obs, ov, nv) -> {
            LOGGER.log(Level.INFO, "retrieved location {0}", nv);
            // Prefix match, so a callback URL with a query string appended still counts.
            if (nv != null && nv.startsWith(loginMethod.getCallbackUrl())) {
                readyToReadUser = true;
            }
        });

        engine.documentProperty().addListener((obs, ov, nv) -> {
            if (nv != null && readyToReadUser) {
                // Only the first body element's text is read; the brace check filters out ordinary
                // HTML pages.
                final String content = nv.getElementsByTagName("body").item(0).getTextContent();
                if (content.startsWith("{") && content.endsWith("}")) {
                    view.authenticated(content);
                }
            }
        });

        showingProperty().addListener((obs, ov, nv) -> {
            if (nv) {
                // Cleared on each showing so a flag left from an earlier visit does not make the
                // fresh connect page count as a response.
                readyToReadUser = false;
                engine.load(loginMethod.getConnectUrl());
            }
        });


        final AppBar appBar = getAppManager().getAppBar();
        // Initial binding; after a final state unbinds it, the state listener below rebinds on the
        // next scheduled load.
        appBar.progressProperty().bind(engine.getLoadWorker().progressProperty());
        // Each load started while this view shows binds progress again and shows the bar, so a
        // later visit or a further provider page has it too; any final state hides and unbinds it.
        engine.getLoadWorker().stateProperty().addListener((obs, ov, nv) -> {
            if (nv == Worker.State.SUCCEEDED || nv == Worker.State.FAILED || nv == Worker.State.CANCELLED) {
                appBar.setProgressBarVisible(false);
                appBar.progressProperty().unbind();
            } else if (nv == Worker.State.SCHEDULED && isShowing()) {
                appBar.progressProperty().bind(engine.getLoadWorker().progressProperty());
                appBar.setProgressBarVisible(true);
            }
        });
    }

    @Override
    protected void updateAppBar(AppBar appBar) {
        // Back returns to the authentication view without notifying any authenticator.
        appBar.setNavIcon(MaterialDesignIcon.ARROW_BACK.button(e -> AppManager.getInstance().switchView(GlistenAuthenticationView.AUTHENTICATION_VIEW, ViewStackPolicy.SKIP)));
        appBar.setTitleText("Sign In");
        // Shown on every visit; the load-state listener hides it once a load ends.
        appBar.setProgressBarVisible(true);
    }

}
