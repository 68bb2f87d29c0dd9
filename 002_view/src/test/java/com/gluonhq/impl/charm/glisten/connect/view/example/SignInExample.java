package com.gluonhq.impl.charm.glisten.connect.view.example;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.cloudlink.client.data.DataClient;
import com.gluonhq.cloudlink.client.data.DataClientBuilder;
import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.cloudlink.client.user.UserClient;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.provider.DataProvider;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Example: a shared grocery list kept on the local cloud server. Loading the list needs a signed-in
 * user, so the sign-in view shows first; sign up with a password (or log in), and the list appears.
 * Start the server first (port 8787, see cloudlink-client.json).
 */
public class SignInExample extends MobileApplication {

    private final ListView<String> listView = new ListView<>();

    public SignInExample() {
        TextField item = new TextField();
        Button add = new Button("Add");
        add.setOnAction(e -> {
            if (listView.getItems() != null && !item.getText().isBlank()) {
                listView.getItems().add(item.getText());
                item.clear();
            }
        });
        View home = new View(listView) {
            @Override
            protected void updateAppBar(AppBar appBar) {
                appBar.setTitleText("Groceries");
            }
        };
        home.setBottom(new HBox(8, item, add));
        addViewFactory(HOME_VIEW, () -> home);
    }

    @Override
    public void start(Stage stage) {
        super.start(stage);
        DataClient dataClient = DataClientBuilder.create().authenticateWith(new UserClient())
                .operationMode(OperationMode.CLOUD_ONLY).build();
        GluonObservableList<String> groceries = DataProvider.retrieveList(dataClient.createListDataReader("groceries", String.class));
        listView.setItems(groceries);
    }

    public static void main(String[] args) {
        launch(args);
    }
}
