/*
 * Shows a username/password sign-in screen with a login form and a sign-up form stacked in one
 * StackPane, where the two hyperlinks toggle which form is visible. Submitting a form asks the
 * LoginMethod for a prepared RestClient and reads the response body as a String through
 * DataProvider. A listener on the request state then branches on the HTTP status. On 200 the body
 * goes to the owning GlistenAuthenticationView's authenticated, on 400 the server's JSON message
 * is shown in the form's error label, and any other status is shown as code and message.
 */
package com.gluonhq.impl.charm.glisten.connect.view;

import com.gluonhq.charm.glisten.application.AppManager;
import com.gluonhq.charm.glisten.application.ViewStackPolicy;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.cloudlink.client.user.LoginMethod;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.DataProvider;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.impl.connect.provider.RestObjectDataReader;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class PasswordView extends View {

    private static final Logger LOGGER = Logger.getLogger(PasswordView.class.getName());
    
    /**
     * Owning authentication hub; successful login or sign-up content is handed to it via
     * authenticated.
     */
    private final GlistenAuthenticationView view;
    private final LoginMethod loginMethod;

    /**
     * The login and sign-up panes are kept as fields so the hyperlink handlers can switch
     * visibility between them at click time.
     */
    private final Parent loginPane;
    private Label loginError;
    private TextField loginUsername;
    private PasswordField loginPassword;

    private final Parent signUpPane;
    private Label signUpError;
    private TextField signUpName;
    private TextField signUpUsername;
    private PasswordField signUpPassword;
    
    /**
     * The StackPane is passed to super and read back through getCenter, so both forms fill the
     * view's center. The login pane is added first, so the sign-up pane sits above it in the stack
     * and starts hidden.
     */
    public PasswordView(GlistenAuthenticationView view, LoginMethod loginMethod) {
        super(new StackPane());
        this.view = view;
        this.loginMethod = loginMethod;
        final StackPane pane = (StackPane) getCenter();
        
        loginPane = createLoginPane();
        signUpPane = createSignUpPane();
        
        pane.getChildren().addAll(loginPane, signUpPane);
    }

    @Override
    protected void updateAppBar(AppBar appBar) {
        // Back returns to the authentication hub by name rather than by history.
        appBar.setNavIcon(MaterialDesignIcon.ARROW_BACK.button(e -> AppManager.getInstance().switchView(GlistenAuthenticationView.AUTHENTICATION_VIEW, ViewStackPolicy.SKIP)));
        appBar.setTitleText("Sign In");
    }

    private Parent createLoginPane() {
        final Label lblUsername = new Label("Username");
        final Label lblPassword = new Label("Password");
        loginError = new Label();
        loginUsername = new TextField();
        loginPassword = new PasswordField();
        final Button login = new Button("Login");
        login.setOnAction(e -> login(e));
        login.setPrefWidth(150);
        final Hyperlink signUp = new Hyperlink("sign up?");
        // The loginPane and signUpPane inside this handler are the final fields, not the local
        // declared below. They are read only when the link is clicked, by which point the
        // constructor has assigned both.
        signUp.setOnAction(e -> {
            loginPane.setVisible(false);
            signUpPane.setVisible(true);
        });
        signUp.setPrefWidth(150);
        // Only PASSWORD accounts can be created here.
        signUp.setVisible(loginMethod.getType() == LoginMethod.Type.PASSWORD);
        
        // The local's scope starts here, so it only shadows the field for the code that follows
        // this line.
        final GridPane loginPane = new GridPane();
        
        loginPane.setPadding(new Insets(25, 15, 15, 15));
        loginPane.setHgap(10);
        loginPane.setVgap(15);

        // The error label sits in its own row spanning both columns, so an empty label leaves only
        // a blank gap above the fields.
        loginPane.addRow(1, loginError);
        loginPane.addRow(2, lblUsername, loginUsername);
        loginPane.addRow(3, lblPassword, loginPassword);
        loginPane.addRow(4, login);
        loginPane.addRow(5, signUp);
        
        GridPane.setColumnSpan(loginError, 2);
        GridPane.setHalignment(lblUsername, HPos.RIGHT);
        GridPane.setHalignment(lblPassword, HPos.RIGHT);
        GridPane.setColumnSpan(login, 2);
        GridPane.setHalignment(login, HPos.RIGHT);
        GridPane.setColumnSpan(signUp, 2);
        GridPane.setHalignment(signUp, HPos.RIGHT);
        
        return loginPane;
    }

    private Parent createSignUpPane() {
        final Label lblName = new Label("Name");
        final Label lblUsername = new Label("Username*");
        final Label lblPassword = new Label("Password*");
        signUpError = new Label();
        signUpName = new TextField();
        signUpUsername = new TextField();
        signUpPassword = new PasswordField();
        final Button signUp = new Button("Sign Up");
        signUp.setPrefWidth(150);
        signUp.setOnAction(e -> signUp(e));
        final Hyperlink login = new Hyperlink("login?");
        login.setPrefWidth(150);
        login.setOnAction(e -> {
            signUpPane.setVisible(false);
            loginPane.setVisible(true);
        });

        final GridPane signUpPane = new GridPane();
        
        signUpPane.setPadding(new Insets(25, 15, 15, 15));
        signUpPane.setHgap(10);
        signUpPane.setVgap(15);
        // Starts hidden so that the login form, which is lower in the StackPane, is what the user
        // sees first.
        signUpPane.setVisible(false);

        signUpPane.addRow(1, signUpError);
        signUpPane.addRow(2, lblName, signUpName);
        signUpPane.addRow(3, lblUsername, signUpUsername);
        signUpPane.addRow(4, lblPassword, signUpPassword);
        signUpPane.addRow(5, signUp);
        signUpPane.addRow(6, login);
        
        GridPane.setColumnSpan(signUpError, 2);
        GridPane.setHalignment(lblName, HPos.RIGHT);
        GridPane.setHalignment(lblUsername, HPos.RIGHT);
        GridPane.setHalignment(lblPassword, HPos.RIGHT);
        GridPane.setColumnSpan(login, 2);
        GridPane.setHalignment(login, HPos.RIGHT);
        GridPane.setColumnSpan(signUp, 2);
        GridPane.setHalignment(signUp, HPos.RIGHT);
        
        return signUpPane;
    }   
    
    /**
     * Posts username and password with the login request the login method prepares.
     */
    private void login(ActionEvent event) {
        // The LoginMethod builds the request from the typed username and password, which are sent
        // as entered, even when empty.
        final RestClient restClient = loginMethod.getLoginUrl(loginUsername.getText(), loginPassword.getText());

        // The cast exposes getRestDataSource, which the listener needs to read the HTTP status
        // code and message.
        final RestObjectDataReader<String> objectDataReader = 
                (RestObjectDataReader<String>) restClient.createObjectDataReader(String.class);

        // The retrieval completes later, so the outcome is handled only through state changes.
        // States other than SUCCEEDED and FAILED are ignored.
        final GluonObservableObject<String> observable = DataProvider.retrieveObject(objectDataReader);
        observable.stateProperty().addListener((obs,ov,nv) -> {
            switch(nv) {
                case SUCCEEDED:
                    final String content = observable.get();

                    // SUCCEEDED only means a body was read, so the status code decides the
                    // outcome. Only 200 counts as a login, and its raw body is forwarded unparsed.
                    if (objectDataReader.getRestDataSource().getResponseCode() == 200) {
                        loginError.setText("");
                        view.authenticated(content);

                    } else if (objectDataReader.getRestDataSource().getResponseCode() == 400) {
                        // A 400 body is parsed as a JSON object. For example, a body of
                        // {"message":"Invalid credentials"} puts that text in the label, and an
                        // object without "message" shows the generic text.
                        try (JsonReader reader = Json.createReader(new StringReader(content))){
                            final JsonObject jsonResponse = reader.readObject();
                            if (jsonResponse.containsKey("message")) {
                                loginError.setText(jsonResponse.getString("message"));
                            } else {
                                loginError.setText("Failed to login.");
                            }
                        } catch (Exception ex) {
                            // If the 400 body is not a JSON object, or "message" is not a string,
                            // the failure is only logged with status, message and body, and the
                            // error label keeps its previous text.
                            LOGGER.log(Level.SEVERE, "Failed to parse login response, response: " + 
                                            objectDataReader.getRestDataSource().getResponseCode() + " " + 
                                            objectDataReader.getRestDataSource().getResponseMessage() + "; content = " + content, ex);
                        }
                    } else {
                        // Any other status, such as 500, is shown as the code and response message
                        // on a second line of the label.
                        loginError.setText("GluonCloud returned invalid response: \n" +
                            objectDataReader.getRestDataSource().getResponseCode() + " " + 
                            objectDataReader.getRestDataSource().getResponseMessage());
                    }
                    break;
                case FAILED:
                    // A failed request is only logged. The login form shows nothing new.
                    LOGGER.log(Level.WARNING, "Login failed.", observable.getException());
            }
        });
    }

    /**
     * Mirrors login, passing name, username and password to the LoginMethod's sign-up request. The
     * asterisks appear only in the labels, and no field is checked here before sending.
     */
    private void signUp(ActionEvent event) {
        final RestClient restClient = loginMethod.getSignUpUrl(signUpName.getText(), signUpUsername.getText(), signUpPassword.getText());

        final RestObjectDataReader<String> objectDataReader = 
                (RestObjectDataReader<String>) restClient.createObjectDataReader(String.class);

        final GluonObservableObject<String> observable = DataProvider.retrieveObject(objectDataReader);
        observable.stateProperty().addListener((obs,ov,nv) -> {
            switch(nv) {
                case SUCCEEDED:
                    final String content = observable.get();

                    if (objectDataReader.getRestDataSource().getResponseCode() == 200) {
                        signUpError.setText("");
                        // A successful sign-up is treated like a login, and its body is handed to
                        // the hub as authenticated content.
                        view.authenticated(content);

                    } else if (objectDataReader.getRestDataSource().getResponseCode() == 400) {
                        try (JsonReader reader = Json.createReader(new StringReader(content))){
                            final JsonObject jsonResponse = reader.readObject();
                            if (jsonResponse.containsKey("message")) {
                                signUpError.setText(jsonResponse.getString("message"));
                            } else {
                                signUpError.setText("Failed to sign up.");
                            }
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "Failed to parse signup response, response: " + 
                                            objectDataReader.getRestDataSource().getResponseCode() + " " + 
                                            objectDataReader.getRestDataSource().getResponseMessage() + "; content = " + content, ex);
                        }
                    } else {
                        signUpError.setText("Invalid response frmo GluonCloud: \n" +
                            objectDataReader.getRestDataSource().getResponseCode() + " " + 
                            objectDataReader.getRestDataSource().getResponseMessage());
                    }
                    break;
                case FAILED:
                    // As with login, a failed request is only logged and the sign-up error label
                    // is left unchanged.
                    LOGGER.log(Level.WARNING, "SignUp failed.", observable.getException());
            }
        });
    }   
    
}
