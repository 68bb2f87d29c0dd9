/*
 * Tests layers on the Glisten glass pane and in views: the snackbar, floating action buttons,
 * popups, menu popups, side and bottom sheets, and the background fade. Before each test a fresh
 * app opens with one home view holding a label, and the app is closed after the test. The tests
 * drive layers through fx calls, pulses and waits, then check visibility, positions, counters and
 * which node a press reached. Small helpers send Escape to the glass pane, build a one-item menu
 * that records its action in an array, and press a node with a real robot so the scene picks the
 * target.
 */
package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.charm.glisten.TestApp;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.lang.reflect.Field;

import javafx.geometry.Bounds;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.robot.Robot;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.gluonhq.charm.glisten.TestApp.click;
import static com.gluonhq.charm.glisten.TestApp.fx;
import static com.gluonhq.charm.glisten.TestApp.press;
import static com.gluonhq.charm.glisten.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The layers an app shows on its glass pane or in a view: snackbar, floating action buttons,
 * popups and side sheets.
 */
class LayersTest {

    /**
     * Fetched once per test and used both as the parent for layers and as the target for presses.
     */
    private TestApp app;
    private View home;

    @BeforeEach
    void start() {
        app = TestApp.start(a -> a.addViewFactory("home", () -> new View("home", new Label("home"))));
        home = fx(() -> app.retrieveView("home").orElseThrow());
    }

    @AfterEach
    void close() {
        app.close();
    }

    private void escape() {
        // Escape on the glass pane acts as back, which the tests expect to close the showing
        // layer.
        fx(() -> app.getGlassPane().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
    }

    /** A menu of one item whose action sets fired[0]. */
    private static Menu menu(String text, boolean[] fired) {
        MenuItem item = new MenuItem(text);
        item.setOnAction(e -> fired[0] = true);
        Menu menu = new Menu();
        menu.getItems().add(item);
        return menu;
    }

    @Test
    void snackbarShowsMessageActionAndQueues() {
        int[] undone = {0};
        // Built inside fx, and its label and action button are looked up right away, so they must
        // exist as soon as the snackbar is constructed.
        SnackbarPopupView snackbar = fx(() -> new SnackbarPopupView());
        Label label = (Label) snackbar.lookup(".snackbar .label");
        Button action = (Button) snackbar.lookup(".snackbar .button");
        fx(() -> snackbar.show("Sent", "UNDO", e -> undone[0]++));
        assertTrue(snackbar.isShowing());
        assertEquals("Sent", label.getText());
        assertTrue(action.isVisible());
        // Firing the action runs the handler once and hides the snackbar.
        fx(action::fire);
        assertEquals(1, undone[0]);
        assertFalse(snackbar.isShowing());

        // Both shows run in one block, so the second is queued behind the first.
        fx(() -> {
            snackbar.show("first");
            snackbar.show("second");
        });
        assertEquals("second", label.getText(), "the second message follows once the first has hidden");
        assertTrue(snackbar.isShowing());
        // No action text was given for these messages, so the action button is neither visible nor
        // managed and takes no space.
        assertFalse(action.isVisible() || action.isManaged());
        int[] pressed = {0};
        fx(() -> {
            // Counts presses on the home center to show that a press outside the snackbar reaches
            // the app while the snackbar stays up.
            home.getCenter().setOnMousePressed(e -> pressed[0]++);
            press(home.getCenter());
        });
        assertTrue(pressed[0] == 1 && snackbar.isShowing(), "a press elsewhere reaches the app");
        // Pressing the snackbar's first child dismisses it.
        fx(() -> press(snackbar.getChildren().get(0)));
        assertFalse(snackbar.isShowing(), "a tap dismisses it");
    }

    @Test
    void floatingButtonsSitBottomRightSideBySide() {
        int[] pressed = {0};
        FloatingActionButton fab = new FloatingActionButton(MaterialDesignIcon.ADD.text, e -> pressed[0]++);
        FloatingActionButton second = new FloatingActionButton(MaterialDesignIcon.EDIT.text, null);
        fx(() -> {
            second.attachTo(fab, Side.LEFT);
            home.getLayers().add(fab.getLayer());
        });
        app.pulse();
        Button primary = (Button) fab.getLayer().getChildren().get(0);
        Button secondary = (Button) fab.getLayer().getChildren().get(1);
        double w = primary.getWidth();
        // The margins are 24 px from the right and bottom, with a 15 px gap to the attached button
        // on the left. For a 400 px view and a 56 px button, primary x is 400 - 56 - 24 = 320 and
        // secondary x is 320 - 56 - 15 = 249, each within 0.5 px.
        assertEquals(home.getWidth() - w - 24, primary.getLayoutX(), 0.5);
        assertEquals(home.getHeight() - primary.getHeight() - 24, primary.getLayoutY(), 0.5);
        assertEquals(primary.getLayoutX() - w - 15, secondary.getLayoutX(), 0.5);
        assertEquals("Material Icons", primary.getFont().getFamily());
        fx(primary::fire);
        assertEquals(1, pressed[0]);

        // Showing and then hiding the layer must end with both buttons invisible; waitFor allows
        // for a delay before that happens.
        fx(() -> fab.getLayer().setShowing(true));
        fx(() -> fab.getLayer().setShowing(false));
        waitFor(() -> !primary.isVisible() && !secondary.isVisible());
    }

    @Test
    void floatingButtonFollowsAnAnchorAlreadyShown() throws Exception {
        Region anchor = new Region();
        FloatingActionButton fab = new FloatingActionButton();
        fab.setId("fab");
        fx(() -> {
            home.setCenter(new Pane(anchor));
            // The static attachTo runs before the layer is added, so the button must pick up an
            // anchor that was set earlier.
            FloatingActionButton.attachTo(anchor);
            home.getLayers().add(fab.getLayer());
        });
        app.pulse();
        Button button = (Button) fab.getLayer().getChildren().get(0);
        assertEquals("fab", button.getId());
        fx(() -> {
            anchor.setLayoutX(10);
            // Laying the layer out again after moving the anchor settles the button's position
            // before translate is tested.
            fab.getLayer().layoutChildren();
        });
        int[] moves = {0};
        // Added only now, so it counts just the translate changes caused by the anchor's
        // translate.
        button.translateXProperty().addListener((o, was, now) -> moves[0]++);
        fx(() -> anchor.setTranslateX(-40));
        assertEquals(-40, button.getTranslateX(), 0.5);
        // Exactly one change means a single listener moves the button, not several stacked ones.
        assertEquals(1, moves[0], "one listener moves it");
        // The anchor is a static field, so it is cleared here by reflection to keep later tests
        // from following this Region.
        Field anchorField = FloatingActionButton.class.getDeclaredField("anchor");
        anchorField.setAccessible(true);
        anchorField.set(null, null);
    }

    @Test
    void popupAndMenuPopupShowAtTheirOwner() {
        Region owner = new Region();
        owner.setPrefSize(40, 40);
        fx(() -> home.setTop(owner));
        Label content = new Label("content");
        PopupView popup = fx(() -> new PopupView(owner, content));
        fx(popup::show);
        app.pulse();
        assertTrue(popup.isShowing() && popup.isVisible());
        Bounds bounds = content.localToScene(content.getLayoutBounds());
        // The content must stay at least 7 px inside the scene's left and top edges.
        assertTrue(bounds.getMinX() >= 7 && bounds.getMinY() >= 7, "kept 7 px from the edges");
        fx(popup::hide);
        assertFalse(popup.isVisible());

        boolean[] fired = {false};
        Menu menu = menu("Share", fired);
        MenuPopupView menuPopup = fx(() -> new MenuPopupView(owner, menu));
        fx(menuPopup::show);
        // A press outside the menu popup closes its menu as well.
        fx(() -> press(home.getCenter()));
        assertFalse(menu.isShowing(), "an outside press closes the menu too");
        // The same MenuPopupView can be shown again after an outside press closed it.
        fx(menuPopup::show);
        assertTrue(menu.isShowing());
        app.pulse();
        Node row = menuPopup.lookup(".menu-item");
        assertEquals("Share", ((Label) row).getText());
        // Clicking the row fires the item's action and closes the popup.
        fx(() -> click(row));
        assertTrue(fired[0]);
        assertFalse(menuPopup.isShowing(), "choosing a row closes the menu");
    }

    /** Presses the node's middle through the window, so the scene picks the target. */
    private static void robotPress(Node node) {
        fx(() -> {
            // Screen coordinates of the node's centre, because the Robot moves the real pointer.
            Bounds b = node.localToScreen(node.getLayoutBounds());
            Robot robot = new Robot();
            robot.mouseMove(b.getCenterX(), b.getCenterY());
            robot.mouseClick(MouseButton.PRIMARY);
        });
    }

    @Test
    void hiddenLayerLeavesNoFade() {
        Layer sheet = new Layer();
        int[] pressed = {0};
        fx(() -> {
            // A fade of 0.5 makes the glass pane show its .fade node while the sheet is up.
            sheet.setBackgroundFade(0.5);
            app.addLayerFactory("sheet", () -> sheet);
            app.showLayer("sheet");
            home.getCenter().setOnMousePressed(e -> pressed[0]++);
        });
        Node fade = app.getGlassPane().lookup(".fade");
        assertTrue(fade.isVisible());
        escape();
        assertFalse(fade.isVisible(), "Escape hides the layer and its fade");
        fx(() -> app.showLayer("sheet"));
        // The first real press closes the sheet. The test then expects home to count exactly one
        // press after the second press, with the fade still hidden.
        robotPress(home.getCenter());
        waitFor(() -> !sheet.isShowing());
        robotPress(home.getCenter());
        waitFor(() -> pressed[0] == 1);
        assertFalse(fade.isVisible());
    }

    @Test
    void freshLayerShowsOnTheGlassPane() {
        Layer layer = new Layer();
        // A layer shown without any factory must end up among the glass pane's layers and be
        // visible.
        fx(layer::show);
        assertTrue(app.getGlassPane().getLayers().contains(layer) && layer.isVisible());
    }

    @Test
    void sideSheetsSlideInAndCloseOnBack() {
        Region content = new Region();
        content.setPrefSize(200, 100);
        // A left side sheet has slid in when its x is within 0.5 px of 0 and its fade reads 0.5,
        // and its content then fills the glass pane's height.
        SidePopupView side = fx(() -> new SidePopupView(content, Side.LEFT, true));
        fx(side::show);
        app.pulse();
        waitFor(() -> Math.abs(side.getLayoutX()) < 0.5 && side.getBackgroundFade() == 0.5);
        assertTrue(content.isVisible());
        assertEquals(app.getGlassPane().getHeight(), content.getHeight());
        escape();
        assertFalse(side.isShowing(), "the back button closes it");
        assertTrue(home.isShowing());

        boolean[] fired = {false};
        MenuSidePopupView sheet = fx(() -> new MenuSidePopupView(menu("Delete", fired)));
        fx(sheet::show);
        app.pulse();
        assertEquals(Side.BOTTOM, sheet.getSide());
        // A bottom sheet has fully slid in when its y plus its content height equals the glass
        // pane height. For example, a 600 px pane with a 120 px menu ends at y = 480.
        waitFor(() -> Math.abs(sheet.getLayoutY() + sheet.getChildren().get(0).getLayoutBounds().getHeight()
                - app.getGlassPane().getHeight()) < 0.5);
        // Clicking the menu row fires its action and closes the sheet.
        fx(() -> click(sheet.lookup(".menu-item")));
        assertTrue(fired[0]);
        assertFalse(sheet.isShowing(), "a menu action closes the sheet");
    }
}
