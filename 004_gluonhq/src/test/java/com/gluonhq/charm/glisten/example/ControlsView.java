/*
 * Builds one scrolling demo view of Glisten controls and wires each with a small behaviour, such
 * as deleting a chip, completing fruit names and toasting a chosen value. The constructor puts
 * everything into a padded VBox inside a ScrollPane that fits its width. It also sets a shifting
 * bottom navigation, and updateAppBar adds a back arrow and a title. FRUITS feeds both the
 * auto-complete and the sectioned list. The placeholder pictures come from image, which paints a
 * colour gradient instead of loading files.
 */
package com.gluonhq.charm.glisten.example;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.AutoCompleteTextField;
import com.gluonhq.charm.glisten.control.Avatar;
import com.gluonhq.charm.glisten.control.AvatarPane;
import com.gluonhq.charm.glisten.control.BottomNavigation;
import com.gluonhq.charm.glisten.control.CardPane;
import com.gluonhq.charm.glisten.control.CharmListView;
import com.gluonhq.charm.glisten.control.Chip;
import com.gluonhq.charm.glisten.control.DropdownButton;
import com.gluonhq.charm.glisten.control.ProgressBar;
import com.gluonhq.charm.glisten.control.ProgressIndicator;
import com.gluonhq.charm.glisten.control.TextArea;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.control.ToggleButtonGroup;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * The example's view of the controls: avatars, chips, dropdown, auto-complete, text area,
 * progress, toggle group, a sectioned list, cards and a bottom navigation.
 */
class ControlsView extends View {

    /**
     * Listed alphabetically, so completions come back in this order and the sectioned list reads A
     * to M.
     */
    private static final List<String> FRUITS = List.of("Apple", "Apricot", "Avocado", "Banana", "Blueberry",
            "Cherry", "Coconut", "Date", "Fig", "Grape", "Guava", "Kiwi", "Lemon", "Lime", "Mango");

    ControlsView(String name) {
        super(name);
        Chip chip = new Chip("Deletable");
        chip.setGraphic(image(Color.ORANGE));
        chip.setDeletable(true);
        // The FlowPane is the chip's parent, so the delete action can remove the chip from it.
        FlowPane chips = new FlowPane(8, 8, new Avatar(24, image(Color.TEAL)), new Chip("Plain"), chip);
        // Set after chips exists, because the handler captures that pane.
        chip.setOnDeleteAction(e -> chips.getChildren().remove(chip));

        DropdownButton dropdown = new DropdownButton(new MenuItem("Small"), new MenuItem("Medium"), new MenuItem("Large"));
        dropdown.setMinWidth(150); // the menu is as wide as the button
        AutoCompleteTextField<String> fruit = new AutoCompleteTextField<>();
        fruit.setPromptText("Type a fruit");
        // Completion is a case-insensitive prefix match: typing "ap" yields Apple and Apricot, and
        // an empty string yields all fifteen fruits.
        fruit.setCompleter(s -> FRUITS.stream().filter(f -> f.toLowerCase().startsWith(s.toLowerCase()))
                .collect(Collectors.toList()));
        // Each change of the chosen value shows a toast with the new value.
        fruit.valueProperty().addListener((o, ov, nv) -> new Toast("Chosen: " + nv).show());
        TextArea notes = new TextArea("Notes");
        // bar and half get fixed values of 0.6 and 0.5, while spinner and busy keep the progress
        // they start with.
        ProgressBar bar = new ProgressBar();
        bar.setProgress(0.6);
        ProgressIndicator spinner = new ProgressIndicator();
        ProgressIndicator half = new ProgressIndicator();
        half.setProgress(0.5);
        ProgressBar busy = new ProgressBar();
        ToggleButtonGroup group = new ToggleButtonGroup(new ToggleButton("Day"), new ToggleButton("Week"),
                new ToggleButton("Month"));

        // One avatar per colour; the factories turn each colour into its avatar picture and into
        // the label shown for it.
        AvatarPane<Color> people = new AvatarPane<>(FXCollections.observableArrayList(Color.TEAL, Color.ORANGE, Color.PURPLE));
        people.setAvatarFactory(c -> new Avatar(20, image(c)));
        people.setContentFactory(c -> new Label("Selected: " + c));
        people.setCollapsible(true);

        CharmListView<String, String> list = new CharmListView<>();
        list.getItems().addAll(FRUITS);
        // Each header is the first letter, so the list groups into sections such as A with Apple,
        // Apricot and Avocado, then B with Banana and Blueberry.
        list.setHeadersFunction(s -> s.substring(0, 1));
        list.setPrefHeight(220);
        // Pull-to-refresh adds Nectarine through Platform.runLater, so the item is added in a
        // later FX event rather than inside the handler.
        list.setOnPullToRefresh(e -> javafx.application.Platform.runLater(() -> list.getItems().add("Nectarine")));
        CardPane<String> cards = new CardPane<>();
        cards.getItems().addAll("First card", "Second card", "Third card");
        cards.setPrefHeight(220);

        // The labels act as section headings and sit directly above the controls they name.
        VBox content = new VBox(12, new Label("Avatars and chips"), chips, new Label("Dropdown and auto-complete"),
                dropdown, fruit, notes, new Label("Progress"), bar, busy, new FlowPane(16, 0, spinner, half),
                new Label("Toggle group"), group, new Label("Avatar pane"), people, new Label("Sectioned list"), list,
                new Label("Cards"), cards);
        content.setPadding(new Insets(16));
        ScrollPane scroller = new ScrollPane(content);
        // Fitting to width keeps the content no wider than the viewport, so the long column
        // scrolls vertically.
        scroller.setFitToWidth(true);
        setCenter(scroller);

        BottomNavigation navigation = new BottomNavigation();
        navigation.setType(BottomNavigation.Type.SHIFTING);
        for (String tab : new String[]{"Recent", "Favourites", "Nearby"}) {
            ToggleButton button = new ToggleButton(tab);
            // The loop variable is captured per iteration, so each tab toasts its own label.
            button.setOnAction(e -> new Toast(tab).show());
            navigation.getActionItems().add(button);
        }
        ((ToggleButton) navigation.getActionItems().get(0)).setSelected(true);
        setBottom(navigation);
    }

    @Override
    protected void updateAppBar(AppBar appBar) {
        // The back arrow returns to the view that was shown before this one.
        appBar.setNavIcon(MaterialDesignIcon.ARROW_BACK.button(e -> MobileApplication.getInstance().switchToPreviousView()));
        appBar.setTitleText("Controls");
    }

    /**
     * Paints a 48 by 32 picture in the given colour and makes it brighter row by row. The
     * brightness factor 0.6 + y / 80 runs from 0.6 at y = 0 to 0.9875 at y = 31.
     */
    private static Image image(Color color) {
        WritableImage image = new WritableImage(48, 32);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 32; y++) {
                // deriveColor keeps hue, saturation and opacity and scales only brightness.
                image.getPixelWriter().setColor(x, y, color.deriveColor(0, 1, 0.6 + y / 80.0, 1));
            }
        }
        return image;
    }
}
