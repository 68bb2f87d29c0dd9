/*
 * Runs a browser-based login in a WebView. Each time the view is shown, it clears its flag and
 * loads the login method's connect URL. When the page location starts with the callback URL, the
 * flag is set. The next non-null document loaded after that has the text of its first body element
 * passed to the hub's authenticated.
 */
package com.gluonhq.impl.charm.glisten.connect.view;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.application.ViewStackPolicy;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.connect.gluoncloud.LoginMethod;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class NetworkConnectView extends View {

    private static final Logger LOGGER = Logger.getLogger(NetworkConnectView.class.getName());

    /**
     * Separates provider pages from the callback page, so only the callback's document is treated
     * as login content.
     */
    private boolean readyToReadUser = false;
    
    public NetworkConnectView(GlistenAuthenticationView view, LoginMethod loginMethod) {
        super(new WebView());
        final WebView webView = (WebView) getCenter();
        final WebEngine engine = webView.getEngine();
        engine.locationProperty().addListener((obs,ov,nv) -> {
            LOGGER.log(Level.INFO, "retrieved location {0}", nv);
            if (nv != null && nv.startsWith(loginMethod.getCallbackUrl())) {
                readyToReadUser = true;
            }
        });
        engine.documentProperty().addListener((obs,ov,nv) -> {
            if (nv != null && readyToReadUser) {
                String content = nv.getElementsByTagName("body").item(0).getTextContent();
                view.authenticated(content);
            }
        });
        
        showingProperty().addListener((obs,ov,nv) -> {
            if (nv) {
                // The flag is cleared before loading, so a callback seen on an earlier showing
                // cannot make the new login page's document count as content.
                readyToReadUser = false;
                engine.load(loginMethod.getConnectUrl());
            }
        });
    }    
    
    @Override
    protected void updateAppBar(AppBar appBar) {
        appBar.setNavIcon(MaterialDesignIcon.ARROW_BACK.button(e -> MobileApplication.getInstance().switchView(GlistenAuthenticationView.AUTHENTICATION_VIEW, ViewStackPolicy.SKIP)));
        appBar.setTitleText("Sign In");
    }    
}
