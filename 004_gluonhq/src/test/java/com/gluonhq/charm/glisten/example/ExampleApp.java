/*
 * Runs a demo MobileApplication in which a splash leads to the home view. A navigation drawer
 * inside a side popup moves between home, a layout view and the controls view. The constructor
 * registers a factory for every view, and selectOnShown wraps the home, layout and controls views
 * so that the drawer's selection follows the view being shown. baseAppBar gives the home and
 * layout views the same drawer button and theme menu. Each of those views then adds its own action
 * or back arrow. The drawer and its popup are fields because app bar actions and SHOWN handlers
 * reach them long after construction.
 */
package com.gluonhq.charm.glisten.example;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.ExpansionPanel;
import com.gluonhq.charm.glisten.control.ExpansionPanelContainer;
import com.gluonhq.charm.glisten.control.Icon;
import com.gluonhq.charm.glisten.control.LifecycleEvent;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.layout.layer.FloatingActionButton;
import com.gluonhq.charm.glisten.layout.layer.MenuSidePopupView;
import com.gluonhq.charm.glisten.layout.layer.PopupView;
import com.gluonhq.charm.glisten.layout.layer.SidePopupView;
import com.gluonhq.charm.glisten.layout.layer.SnackbarPopupView;
import com.gluonhq.charm.glisten.layout.responsive.grid.GridLayout;
import com.gluonhq.charm.glisten.layout.responsive.grid.GridRow;
import com.gluonhq.charm.glisten.layout.responsive.grid.GridSpan;
import com.gluonhq.charm.glisten.layout.responsive.grid.Span;
import com.gluonhq.charm.glisten.mvc.SplashView;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.charm.glisten.visual.Theme;

import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * The controls example: a splash, two views, the app bar with its overflow menu, a navigation
 * drawer and the layers. Run with {@code mvn -B -f 004_gluonhq/pom.xml exec:java}.
 */
public class ExampleApp extends MobileApplication {

    /**
     * View names shared by the factories and the drawer's view items.
     */
    static final String SECOND_VIEW = "second";
    static final String CONTROLS_VIEW = "controls";

    private SidePopupView drawerPopup;
    private NavigationDrawer drawer;

    public ExampleApp() {
        // The splash shows for 1.5 seconds, then moves to HOME_VIEW.
        addViewFactory(SPLASH_VIEW, () -> new SplashView(HOME_VIEW, new Label("Controls"), Duration.seconds(1.5)));
        addViewFactory(HOME_VIEW, this::createHome);
        addViewFactory(SECOND_VIEW, this::createSecond);
        // ControlsView holds no drawer code, so it is wrapped here to keep the drawer selection in
        // step.
        addViewFactory(CONTROLS_VIEW, () -> selectOnShown(new ControlsView(CONTROLS_VIEW), CONTROLS_VIEW));
        NavigationDrawer.ViewItem home = new NavigationDrawer.ViewItem("Home", MaterialDesignIcon.HOME.graphic(), HOME_VIEW);
        NavigationDrawer.ViewItem second = new NavigationDrawer.ViewItem("Layout", MaterialDesignIcon.EDIT.graphic(), SECOND_VIEW);
        drawer = new NavigationDrawer();
        drawer.setHeader(new NavigationDrawer.Header("Controls", "library example"));
        // Every item is a ViewItem, which selectOnShown depends on because it casts each drawer
        // item to ViewItem.
        drawer.getItems().addAll(home, second,
                new NavigationDrawer.ViewItem("Controls", MaterialDesignIcon.ADD.graphic(), CONTROLS_VIEW));
        drawer.setFooter(new NavigationDrawer.Footer("Help"));
        drawerPopup = new SidePopupView(drawer);
        // Choosing any item hides the drawer popup.
        drawer.addEventHandler(NavigationDrawer.ITEM_SELECTED, e -> drawerPopup.hide());
    }

    /** The drawer follows the view shown, also when going back. */
    private View selectOnShown(View view, String viewName) {
        // Matches on view name and selects only the first matching item; if none matches, the
        // selection stays as it was.
        view.addEventHandler(LifecycleEvent.SHOWN, e -> drawer.getItems().stream()
                .filter(n -> ((NavigationDrawer.ViewItem) n).getViewName().equals(viewName))
                .findFirst().ifPresent(drawer::setSelectedItem));
        return view;
    }

    private void baseAppBar(AppBar appBar, String title) {
        // The nav icon opens the drawer popup; createSecond replaces it with a back arrow after
        // this call.
        appBar.setNavIcon(MaterialDesignIcon.MORE_VERT.button(e -> drawerPopup.show()));
        appBar.setTitleText(title);
        MenuItem light = new MenuItem("Light theme");
        // The theme is assigned to the scene the glass pane belongs to.
        light.setOnAction(e -> Theme.LIGHT.assignTo(getGlassPane().getScene()));
        MenuItem dark = new MenuItem("Dark theme");
        dark.setOnAction(e -> Theme.DARK.assignTo(getGlassPane().getScene()));
        // setAll replaces the menu items, so repeated app bar updates do not pile up duplicates.
        appBar.getMenuItems().setAll(light, dark);
    }

    private View createHome() {
        // One snackbar is shared by every press of its button; its UNDO action shows an Undone
        // toast.
        SnackbarPopupView snackbar = new SnackbarPopupView();
        Button toast = new Button("Toast");
        toast.setOnAction(e -> new Toast("Hello from a toast").show());
        Button snack = new Button("Snackbar");
        snack.setOnAction(e -> snackbar.show("Message sent", "UNDO", a -> new Toast("Undone").show()));
        Button popup = new Button("Popup");
        // The popup uses its own button as the owner it opens at.
        PopupView popupView = new PopupView(popup, new Label("  Popup content  "));
        popup.setOnAction(e -> popupView.show());
        Menu menu = new Menu();
        MenuItem edit = new MenuItem("Edit", MaterialDesignIcon.EDIT.graphic());
        edit.setOnAction(e -> new Toast("Edited").show());
        menu.getItems().addAll(edit, new MenuItem("Clear", MaterialDesignIcon.CLEAR.graphic()));
        // Wraps the menu in a MenuSidePopupView, which the layer tests expect on the BOTTOM side,
        // as a bottom sheet.
        MenuSidePopupView sheet = new MenuSidePopupView(menu);
        Button sheetButton = new Button("Bottom sheet");
        sheetButton.setOnAction(e -> sheet.show());
        Button next = new Button("Second view");
        next.setOnAction(e -> switchView(SECOND_VIEW));

        FlowPane icons = new FlowPane(8, 8);
        for (MaterialDesignIcon icon : new MaterialDesignIcon[] {MaterialDesignIcon.HOME,
                MaterialDesignIcon.ADD, MaterialDesignIcon.EDIT, MaterialDesignIcon.WARNING}) {
            Icon i = new Icon(icon);
            i.setPrefSize(32, 32);
            icons.getChildren().add(i);
        }
        FlowPane buttons = new FlowPane(8, 8, toast, snack, popup, sheetButton, next);
        VBox content = new VBox(16, new Label("Layers"), buttons, new Label("Icons"), icons);
        content.setPadding(new Insets(16));

        // An anonymous View that applies the shared app bar setup first and then adds an ADD
        // action.
        View view = new View(HOME_VIEW, new ScrollPane(content)) {
            @Override
            protected void updateAppBar(AppBar appBar) {
                baseAppBar(appBar, "Home");
                appBar.getActionItems().add(MaterialDesignIcon.ADD.button(e -> new Toast("Add").show()));
            }
        };
        ((ScrollPane) view.getCenter()).setFitToWidth(true);
        FloatingActionButton fab = new FloatingActionButton(MaterialDesignIcon.ADD.text, e -> new Toast("FAB pressed").show());
        FloatingActionButton mini = new FloatingActionButton(MaterialDesignIcon.EDIT.text, e -> new Toast("Edit").show());
        mini.getStyleClass().add(FloatingActionButton.STYLE_CLASS_MINI);
        // mini sits to the left of fab, and only fab's layer is added, so that one layer carries
        // both buttons.
        mini.attachTo(fab, Side.LEFT);
        view.getLayers().add(fab.getLayer());
        return selectOnShown(view, HOME_VIEW);
    }

    private View createSecond() {
        // The spans in each row add up to 12: 4 + 8 and 6 + 6.
        GridLayout grid = new GridLayout(
                new GridRow(new GridSpan(Span.SPAN_4, box("Span 4")), new GridSpan(Span.SPAN_8, box("Span 8"))),
                new GridRow(new GridSpan(Span.SPAN_6, box("Span 6")), new GridSpan(Span.SPAN_6, box("Span 6"))));
        ExpansionPanel panel = new ExpansionPanel(panelRow("Collapsed", "tap the arrow"),
                new Label("The expanded body of the panel"));
        ExpansionPanel other = new ExpansionPanel(panelRow("Another", "panel"), new Label("More content"));
        VBox content = new VBox(16, new Label("Responsive grid (stacks below 767 px)"), grid,
                new Label("Expansion panels"), new ExpansionPanelContainer(panel, other));
        content.setPadding(new Insets(16));
        ScrollPane scroller = new ScrollPane(content);
        scroller.setFitToWidth(true);
        View view = new View(SECOND_VIEW, scroller) {
            @Override
            protected void updateAppBar(AppBar appBar) {
                baseAppBar(appBar, "Layout");
                // Replaces the drawer button from baseAppBar with a back arrow, while the theme
                // menu stays.
                appBar.setNavIcon(MaterialDesignIcon.ARROW_BACK.button(e -> switchToPreviousView()));
            }
        };
        return selectOnShown(view, SECOND_VIEW);
    }

    private static Node box(String text) {
        Label label = new Label(text);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setPadding(new Insets(12));
        // The colours are looked-up CSS colours resolved from the scene's stylesheets, so they can
        // change when the theme changes.
        label.setStyle("-fx-background-color: -app-divider; -fx-border-color: -app-background; -fx-border-width: 2;");
        return label;
    }

    private static Node panelRow(String title, String detail) {
        // A collapsed row whose title nodes are a title label followed by a detail label.
        ExpansionPanel.CollapsedPanel row = new ExpansionPanel.CollapsedPanel();
        row.getTitleNodes().addAll(new Label(title), new Label(detail));
        return row;
    }

    public static void main(String[] args) {
        // Starts the JavaFX application lifecycle for this class.
        launch(args);
    }
}
