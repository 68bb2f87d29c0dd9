/*
 * Shows each control in a real window, or inside a started TestApp, and drives it the way a user
 * would, with synthetic mouse, touch and scroll events. Checks run on the FX thread through `fx`.
 * Animated or background results are polled with `waitFor`, sometimes after a short sleep that
 * lets a transition run. The `stage` field is shared state: `show` or `app` sets it and `close`
 * closes it after every test. Helpers locate nodes by CSS selector with `lookup` and `all`.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.TestApp;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.layout.layer.MenuPopupView;
import com.gluonhq.charm.glisten.layout.layer.PopupView;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.impl.charm.glisten.control.RefreshIndicator;
import com.gluonhq.impl.charm.glisten.control.skin.AutoCompleteTextFieldSkin;
import com.gluonhq.impl.charm.glisten.control.skin.AvatarPaneSkin;
import com.gluonhq.impl.charm.glisten.control.skin.GlistenButtonSkin;
import com.gluonhq.impl.charm.glisten.control.skin.GlistenToggleButtonSkin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.TouchPoint;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.gluonhq.charm.glisten.TestApp.fx;
import static com.gluonhq.charm.glisten.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The list, card, avatar, chip, dropdown, text, progress and button controls, each shown in a
 * window as an app uses it.
 */
class ControlsTest {

    /**
     * The window of the running test. It stays null when a test opens none, which `close` checks.
     */
    private Stage stage;

    @BeforeAll
    static void toolkit() {
        TestApp.startToolkit();
    }

    @AfterEach
    void close() {
        if (stage != null) {
            // The stage is closed on the FX thread, because stage operations need that thread.
            fx(() -> stage.close());
        }
    }

    /**
     * Creates and shows the window on the FX thread, and returns the root so a caller can chain
     * it.
     */
    private <T extends Parent> T show(T root, double w, double h) {
        fx(() -> {
            stage = new Stage();
            stage.setScene(new Scene(root, w, h));
            stage.show();
        });
        return root;
    }

    /** Starts an app whose home view shows the content. */
    private TestApp app(Node content) {
        // Registers a home view holding the content and starts the app. Its stage is stored so
        // that `close` also shuts it.
        TestApp app = TestApp.start(a -> a.addViewFactory(MobileApplication.HOME_VIEW, () -> new View(content)));
        stage = app.stage;
        return app;
    }

    /** Sends a mouse event to the middle of the node, as the scene would. */
    static void mouse(Node node, EventType<MouseEvent> type) {
        // Takes the centre of the node's layout bounds in scene coordinates and uses it for both
        // scene and screen positions. The primary-button-down flag is true only for MOUSE_PRESSED.
        // Callers must already be on the FX thread.
        Point2D p = node.localToScene(node.getLayoutBounds().getCenterX(), node.getLayoutBounds().getCenterY());
        Event.fireEvent(node, new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), MouseButton.PRIMARY, 1,
                false, false, false, false, type == MouseEvent.MOUSE_PRESSED, false, false, false, false, true, null));
    }

    /**
     * Press, release and click go in one FX run, so handlers see the whole gesture before the test
     * goes on.
     */
    static void click(Node node) {
        fx(() -> {
            mouse(node, MouseEvent.MOUSE_PRESSED);
            mouse(node, MouseEvent.MOUSE_RELEASED);
            mouse(node, MouseEvent.MOUSE_CLICKED);
        });
    }

    static List<Node> all(Node root, String selector) {
        // Copies the lookup result into a list so tests can pick nodes by index.
        return new ArrayList<>(root.lookupAll(selector));
    }

    @Test
    void avatarAndAvatarPane() throws Exception {
        // A radius of 30 gives a width of 60. The 200x100 image is fitted on its short side, so
        // its height becomes 60 and its width 120, which covers the 60-wide circle clip.
        Avatar avatar = new Avatar(30, new WritableImage(200, 100));
        AvatarPane<String> pane = new AvatarPane<>(FXCollections.observableArrayList("a", "b", "c"));
        pane.setContentFactory(s -> new Label("content " + s));
        show(new VBox(avatar, pane), 300, 300);
        waitFor(() -> pane.lookup(".content") != null);
        fx(() -> {
            assertEquals(60, avatar.getWidth(), 0.01);
            ImageView view = (ImageView) avatar.getChildrenUnmodifiable().get(0);
            assertEquals(60, view.getFitHeight(), 0.01); // the short side covers the circle
            assertEquals(30, ((Circle) avatar.getClip()).getRadius(), 0.01);
            assertEquals("content a", ((Label) pane.lookup(".content")).getText());
            // A click on the second avatar makes "b" the pane's value.
            mouse(all(pane, ".avatar").get(1), MouseEvent.MOUSE_CLICKED);
            assertEquals("b", pane.getValue());
        });
        waitFor(() -> pane.lookup(".content") != null && "content b".equals(((Label) pane.lookup(".content")).getText()));
        // Two choices in one FX run, c then a. After the transitions, exactly one content node
        // must remain, and it must show a.
        fx(() -> { // two quick choices
            mouse(all(pane, ".avatar").get(2), MouseEvent.MOUSE_CLICKED);
            mouse(all(pane, ".avatar").get(0), MouseEvent.MOUSE_CLICKED);
        });
        Thread.sleep(400);
        waitFor(() -> all(pane, ".content").size() == 1 && "content a".equals(((Label) pane.lookup(".content")).getText()));
    }

    @Test
    void avatarPaneShowsOnlyTheNewChoiceAfterACollapse() throws Exception {
        AvatarPane<String> pane = new AvatarPane<>(FXCollections.observableArrayList("a", "b", "c"));
        pane.setCollapsible(true);
        app(pane);
        waitFor(() -> pane.lookup(".content") != null);
        // A click on the first avatar collapses the pane, and its content is then removed.
        fx(() -> mouse(all(pane, ".avatar").get(0), MouseEvent.MOUSE_CLICKED));
        assertFalse(pane.isExpanded());
        waitFor(() -> pane.lookup(".content") == null);
        fx(() -> mouse(all(pane, ".avatar").get(1), MouseEvent.MOUSE_CLICKED));
        waitFor(() -> all(pane, ".content").size() == 1 && "b".equals(((Label) pane.lookup(".content")).getText()));
        // The value changes and the pane collapses in the same run. Expanding later must build
        // content only for c, with no leftover from b.
        fx(() -> { // collapsed again before the content of a new choice is built
            pane.setValue("c");
            pane.setExpanded(false);
        });
        waitFor(() -> pane.lookup(".content") == null);
        Thread.sleep(400);
        fx(() -> pane.setExpanded(true));
        waitFor(() -> all(pane, ".content").size() == 1 && "c".equals(((Label) pane.lookup(".content")).getText()));
    }

    @Test
    void avatarPaneRunsItsExitActionOnlyAfterTheHeaderLeaves() {
        AtomicInteger exits = new AtomicInteger();
        AvatarPane<String> pane = new AvatarPane<>(FXCollections.observableArrayList("a"));
        pane.exitActionProperty().set(exits::incrementAndGet);
        show(new VBox(pane), 300, 300);
        waitFor(() -> pane.lookup(".content") != null);
        assertEquals(0, exits.get());
        // The exit action counts 0 while the header is shown, and reaches 1 only once the skin's
        // upward animation has run.
        fx(() -> ((AvatarPaneSkin<?>) pane.getSkin()).requestAnimateUp());
        waitFor(() -> exits.get() == 1);
    }

    @Test
    void bottomNavigationFixedAndShifting() throws Exception {
        ToggleButton a = new ToggleButton("A"), b = new ToggleButton("B"), c = new ToggleButton("C");
        BottomNavigation nav = new BottomNavigation();
        nav.getActionItems().addAll(a, b, c);
        show(new VBox(nav), 600, 100);
        fx(() -> {
            assertTrue(nav.getPseudoClassStates().stream().anyMatch(p -> p.getPseudoClassName().equals("fixed")));
            // In the 600-wide window the fixed type gives each of the three buttons 168 and a left
            // offset of 48, since 48 + 3 × 168 + 48 = 600.
            assertEquals(168, b.getWidth(), 0.01);
            assertEquals(48, a.getLayoutX(), 0.01);
            nav.setType(BottomNavigation.Type.SHIFTING);
            stage.setWidth(300);
            b.setSelected(true);
            a.setSelected(true); // one selection at a time
            assertFalse(b.isSelected());
        });
        // In shifting mode the selected button is 50 wider than the others: each unselected button
        // gets (W − 50) / 3, and the selected one gets that plus 50. The widths animate, hence the
        // wait.
        waitFor(() -> Math.abs(a.getWidth() - (nav.getWidth() - 50) / 3 - 50) < 0.01);
        fx(() -> assertEquals((nav.getWidth() - 50) / 3, b.getWidth(), 0.01));
    }

    @Test
    void bottomNavigationKeepsItsSelection() {
        ToggleButton a = new ToggleButton("A"), b = new ToggleButton("B");
        BottomNavigation nav = new BottomNavigation();
        nav.getActionItems().addAll(a, b);
        app(new VBox(nav));
        // A second tap on a must not deselect it.
        click(a);
        click(a);
        assertTrue(a.isSelected(), "a tap on the selected button keeps it");
        click(b);
        assertTrue(b.isSelected() && !a.isSelected());
    }

    @Test
    void cardPaneCardsPlaceholderAndFactory() throws Exception {
        CardPane<String> pane = new CardPane<>();
        pane.getItems().addAll("a", "b");
        pane.setPlaceholder(new Label("none"));
        show(new VBox(pane), 400, 300);
        waitFor(() -> cards(pane).size() == 2);
        fx(() -> {
            // the card follows the list's width, not its text
            CardCell<?> card = cards(pane).get(0);
            ListView<?> list = (ListView<?>) pane.lookup(".list-view");
            double w = card.prefWidth(-1);
            // The card's preferred width stays within 40 pixels below the list's width, and longer
            // text doesn't widen it.
            assertTrue(w < list.getWidth() && w > list.getWidth() - 40, w + " in " + list.getWidth());
            card.setText("a much longer text than the width of any card in this window, by far, far, far");
            assertEquals(w, card.prefWidth(-1), 0.01);
            // Replacing the cell factory rebuilds the cards with "card " text.
            pane.setCellFactory(p -> new CardCell<String>() {
                @Override public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(empty ? null : "card " + item);
                }
            });
        });
        waitFor(() -> cards(pane).stream().anyMatch(c -> "card b".equals(c.getText())));
        fx(() -> pane.getItems().clear());
        // With no items the placeholder must be present and visible.
        waitFor(() -> pane.lookup(".placeholder") != null && pane.lookup(".placeholder").isVisible());
    }

    /**
     * The virtual flow keeps spare cells that are hidden or empty. Only visible cells with a
     * visible parent and some text count as cards.
     */
    static List<CardCell<?>> cards(Parent pane) {
        List<CardCell<?>> cards = new ArrayList<>();
        for (Node n : all(pane, ".card-cell")) {
            if (n.isVisible() && n.getParent() != null && n.getParent().isVisible() && ((CardCell<?>) n).getText() != null) {
                cards.add((CardCell<?>) n);
            }
        }
        return cards;
    }

    @Test
    void charmListViewHeadersFloatingHeaderSelectionAndRefresh() throws Exception {
        CharmListView<String, String> list = new CharmListView<>();
        for (char c = 'a'; c <= 'f'; c++) {
            for (int i = 0; i < 6; i++) {
                list.getItems().add(c + "item" + i);
            }
        }
        // Six letters with six items each give 42 rows: each header is followed by its six items,
        // so header B sits at 7 and bitem0 at 8.
        list.setHeadersFunction(s -> s.substring(0, 1).toUpperCase());
        show(new VBox(list), 300, 200);
        ListView<String> inner = fx(() -> (ListView<String>) list.lookup(".list-view"));
        Label floating = fx(() -> (Label) list.lookup(".floating-header"));
        fx(() -> {
            ListCell<?> first = (ListCell<?>) all(list, ".list-cell").stream()
                    .filter(n -> n instanceof ListCell && ((ListCell<?>) n).getIndex() == 0).findFirst().get();
            assertTrue(first.getStyleClass().contains("header-cell"));
            assertEquals("A", first.getText());
            list.setSelectedItem("bitem0");
            assertEquals("bitem0", inner.getSelectionModel().getSelectedItem());
            assertEquals(8, inner.getSelectionModel().getSelectedIndex()); // after header B
            // Row 20 is citem5 (header C at 14, its items at 15 to 20, header D at 21), so the
            // floating header then shows C or D, depending on where the viewport ends.
            inner.scrollTo(20);
        });
        waitFor(() -> floating.isVisible() && floating.getText() != null && "CD".contains(floating.getText()));
        fx(() -> {
            // A new header factory also applies at once to the floating header's text.
            list.setHeaderCellFactory(l -> new CharmListCell<String>() {
                @Override public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(empty ? null : "Section " + list.toString(item));
                }
            });
            assertTrue(floating.getText().startsWith("Section "));
        });
        waitFor(() -> all(list, ".header-cell").stream().filter(Node::isVisible)
                .allMatch(n -> ((Labeled) n).getText().startsWith("Section ")));
        // a click on a row selects its item
        fx(() -> {
            // Skips two visible regular cells and takes the next one. A press and a release on it
            // must select its item.
            ListCell<?> row = (ListCell<?>) all(list, ".regular-cell").stream().filter(Node::isVisible).skip(2).findFirst().get();
            mouse(row, MouseEvent.MOUSE_PRESSED);
            mouse(row, MouseEvent.MOUSE_RELEASED);
            assertEquals(row.getItem(), list.getSelectedItem());
        });
        fx(() -> inner.scrollTo(0));
        // `refreshing` tells the test that the handler has started. `done` holds the handler until
        // the indicator has been checked in the REFRESHING mode, with a 5-second limit.
        CountDownLatch refreshing = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        fx(() -> list.setOnPullToRefresh(e -> {
            refreshing.countDown();
            try {
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }));
        Thread.sleep(100);
        fx(() -> {
            Node flow = list.lookup(".virtual-flow");
            // A touch press, a 200-pixel downward scroll at the top of the list, then a release
            // make up the pull that starts the refresh.
            touch(flow, TouchEvent.TOUCH_PRESSED);
            Event.fireEvent(flow, new ScrollEvent(ScrollEvent.SCROLL, 5, 5, 5, 5, false, false, false, false, true, false,
                    0, 200, 0, 200, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                    ScrollEvent.VerticalTextScrollUnits.NONE, 0, 1, null));
            touch(flow, TouchEvent.TOUCH_RELEASED);
        });
        assertTrue(refreshing.await(5, TimeUnit.SECONDS));
        fx(() -> {
            assertTrue(list.isRefreshIndicatorVisible());
            assertEquals(RefreshIndicator.Mode.REFRESHING, ((RefreshIndicator) list.lookup(".refresh-indicator")).getMode());
        });
        done.countDown();
        // Once the handler returns, the indicator must be hidden and removed from the list.
        waitFor(() -> !list.isRefreshIndicatorVisible() && list.lookup(".refresh-indicator") == null);
    }

    static void touch(Node target, EventType<TouchEvent> type) {
        // A single touch point with id 1 at (5, 5), its state taken from the event type.
        TouchPoint point = new TouchPoint(1, type == TouchEvent.TOUCH_PRESSED ? TouchPoint.State.PRESSED
                : TouchPoint.State.RELEASED, 5, 5, 5, 5, target, null);
        Event.fireEvent(target, new TouchEvent(type, point, List.of(point), 1, false, false, false, false));
    }

    @Test
    void chipTextAvatarAndDelete() throws Exception {
        Chip chip = new Chip("Tag");
        List<Object> deleted = new ArrayList<>();
        chip.setOnDeleteAction(e -> deleted.add(e.getSource()));
        show(new VBox(chip), 200, 100);
        fx(() -> {
            // There is no avatar node until a graphic is set.
            assertNull(chip.lookup(".avatar"));
            chip.setGraphic(new WritableImage(10, 10));
            chip.setDeletable(true);
            chip.applyCss();
            assertNotNull(chip.lookup(".avatar"));
            assertEquals("Tag", ((Label) chip.getChildrenUnmodifiable().get(0)).getText());
            // A press on the cross fires the delete action with the chip as its source. The chip
            // is not removed from its parent.
            mouse(chip.lookup(".cross"), MouseEvent.MOUSE_PRESSED);
            assertEquals(List.of(chip), deleted);
            assertTrue(((VBox) chip.getParent()).getChildren().contains(chip)); // the app removes it
        });
    }

    @Test
    void chipWithAnImageFitsItsAvatar() {
        Chip chip = new Chip("Tag");
        chip.setGraphic(new WritableImage(10, 10));
        chip.setDeletable(true);
        app(new VBox(chip));
        fx(() -> {
            chip.getParent().applyCss();
            chip.getParent().layout();
            // The image gives a 40-wide avatar.
            assertEquals(40, ((Region) chip.lookup(".avatar")).getWidth(), 0.01);
            chip.setDeletable(false); // the cross and its room go
            double labelWidth = chip.lookup(".label").prefWidth(-1);
            // Without delete, the preferred width is the insets plus 40 plus the label, with no
            // room for a cross. The height is the insets plus 40.
            assertEquals(chip.getInsets().getLeft() + 40 + labelWidth + chip.getInsets().getRight(), chip.prefWidth(-1), 0.01);
            assertEquals(chip.getInsets().getTop() + 40 + chip.getInsets().getBottom(), chip.prefHeight(-1), 0.01);
        });
    }

    @Test
    void textAreaProgressToggleGroupAndRefreshIndicator() throws Exception {
        TextArea area = new TextArea("one");
        ProgressBar bar = new ProgressBar();
        ProgressIndicator indicator = new ProgressIndicator();
        ToggleButtonGroup group = new ToggleButtonGroup(new ToggleButton("x"), new ToggleButton("y"));
        RefreshIndicator refresh = new RefreshIndicator();
        show(new VBox(area, bar, indicator, group, refresh), 200, 400);
        fx(() -> {
            javafx.scene.control.TextArea inner = (javafx.scene.control.TextArea) area.lookup(".text-area");
            assertEquals("one", inner.getText());
            // The wrapper and its inner text area track each other in both directions.
            inner.setText("two");
            assertEquals("two", area.getText());
            bar.setProgress(0.25);
            bar.layout();
            // A progress of 0.25 gives a bar region a quarter of the bar's width.
            assertEquals(bar.getWidth() / 4, ((Region) bar.lookup(".bar")).getWidth(), 0.01);
            assertEquals(24, indicator.prefWidth(-1), 0.01);
            indicator.setProgress(0.5);
            // At 0.5 the arc sweeps −180, half a clockwise turn.
            assertEquals(-180, ((Arc) indicator.lookup(".arc")).getLength(), 0.01);
            group.getToggles().add(new ToggleButton("z"));
            assertEquals(group.getToggles(), ((Parent) group.lookup(".container")).getChildrenUnmodifiable());
            refresh.setPullProgress(0.5);
            assertEquals(-150, ((Arc) refresh.lookup(".arc")).getLength(), 0.01);
            refresh.setMode(RefreshIndicator.Mode.REFRESHING);
            // A progress of −1, like the REFRESHING mode, starts an animation. The start positions
            // are read next, and the wait needs all three to move.
            bar.setProgress(-1);
            indicator.setProgress(-1);
        });
        double barX = fx(() -> bar.lookup(".bar").getLayoutX());
        double angle = fx(() -> ((Arc) indicator.lookup(".arc")).getStartAngle());
        double spin = fx(() -> ((Arc) refresh.lookup(".arc")).getStartAngle());
        waitFor(() -> bar.lookup(".bar").getLayoutX() != barX
                && ((Arc) indicator.lookup(".arc")).getStartAngle() != angle
                && ((Arc) refresh.lookup(".arc")).getStartAngle() != spin);
    }

    @Test
    void dropdownButtonMenuAndSelection() throws Exception {
        MenuItem one = new MenuItem("One"), two = new MenuItem("Two");
        DropdownButton dropdown = new DropdownButton(one, two);
        TestApp app = app(new VBox(dropdown));
        fx(() -> {
            // The first item is selected by default, and its text is shown.
            assertSame(one, dropdown.getSelectedItem());
            assertTrue(all(dropdown, ".label").stream().anyMatch(n -> "One".equals(((Labeled) n).getText())));
        });
        click(fx(() -> dropdown.lookup(".container")));
        // Opening the dropdown adds a MenuPopupView to the glass pane with one menu item per
        // dropdown item.
        waitFor(() -> app.getGlassPane().getLayers().stream().anyMatch(l -> l instanceof MenuPopupView && l.isShowing())
                && all(app.getGlassPane(), ".menu-item").size() == 2);
        click(fx(() -> all(app.getGlassPane(), ".menu-item").get(1)));
        // Choosing Two selects it and hides the popup.
        waitFor(() -> dropdown.getSelectedItem() == two
                && app.getGlassPane().getLayers().stream().noneMatch(l -> l instanceof MenuPopupView && l.isShowing()));
        fx(() -> assertTrue(all(dropdown, ".label").stream().anyMatch(n -> "Two".equals(((Labeled) n).getText()))));
    }

    @Test
    void autoCompleteWaitsThenOffersResults() throws Exception {
        // The list is synchronized because the completer fills it while the test thread reads it.
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        AutoCompleteTextField<String> field = new AutoCompleteTextField<>();
        field.setCompleter(s -> {
            asked.add(s);
            return List.of(s + "1", s + "2");
        });
        TestApp app = app(new VBox(field));
        javafx.scene.control.TextField inner = fx(() -> (javafx.scene.control.TextField) field.lookup(".text-field"));
        // Three edits 100 ms apart count as continued typing, so no search runs yet. After the
        // pause exactly one search runs, with the last text.
        for (String typed : new String[]{"a", "ab", "abc"}) {
            fx(() -> inner.setText(typed));
            Thread.sleep(100);
        }
        assertEquals(List.of(), asked); // still typing
        waitFor(() -> asked.size() == 1);
        assertEquals(List.of("abc"), asked);
        PopupView popup = fx(() -> (PopupView) app.getGlassPane().getLayers().stream()
                .filter(l -> l instanceof PopupView).findFirst().get());
        waitFor(() -> popup.isShowing() && all(popup, ".label").size() == 2);
        click(fx(() -> all(popup, ".label").get(1)));
        // Choosing a result sets the value and the text, and hides the popup.
        waitFor(() -> "abc2".equals(field.getValue()) && !popup.isShowing());
        assertEquals("abc2", fx(() -> inner.getText()));
        Thread.sleep(500);
        // Setting the chosen text must not start another search.
        assertEquals(1, asked.size()); // the chosen value is not searched again
    }

    @Test
    void autoCompleteShowsTheLatestSearchAndLogsAFailure() throws Exception {
        List<LogRecord> logged = Collections.synchronizedList(new ArrayList<>());
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { logged.add(r); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Collects the records from the skin's logger. The `finally` block removes the handler so
        // it doesn't collect records for later tests.
        Logger.getLogger(AutoCompleteTextFieldSkin.class.getName()).addHandler(handler);
        AutoCompleteTextField<String> field = new AutoCompleteTextField<>();
        field.setCompleter(s -> {
            if (s.equals("x")) {
                throw new IllegalStateException("lookup failed");
            }
            // The search for "a" takes a second. "ab" is typed 400 ms later, and its quick result
            // must still be the one shown after the slow one finishes.
            LockSupport.parkNanos(s.equals("a") ? 1_000_000_000L : 0); // the first search is slow
            return List.of(s + "1");
        });
        TestApp app = app(new VBox(field));
        javafx.scene.control.TextField inner = fx(() -> (javafx.scene.control.TextField) field.lookup(".text-field"));
        PopupView popup = fx(() -> (PopupView) app.getGlassPane().getLayers().stream()
                .filter(l -> l instanceof PopupView).findFirst().get());
        fx(() -> inner.setText("a"));
        Thread.sleep(400);
        fx(() -> inner.setText("ab"));
        waitFor(() -> popup.isShowing() && all(popup, ".label").size() == 1);
        Thread.sleep(1000);
        assertEquals("ab1", fx(() -> ((Label) popup.lookup(".label")).getText()));
        // The completer throws for "x". The failure must be logged with that exception attached.
        fx(() -> inner.setText("x"));
        try {
            waitFor(() -> logged.stream().anyMatch(r -> r.getThrown() instanceof IllegalStateException));
        } finally {
            Logger.getLogger(AutoCompleteTextFieldSkin.class.getName()).removeHandler(handler);
        }
    }

    @Test
    void rippleOnButtonsThroughTheStylesheet() throws Exception {
        Button button = new Button("Press");
        ToggleButton toggle = new ToggleButton("Toggle");
        app(new VBox(button, toggle));
        fx(() -> {
            // The stylesheet gives both buttons the Glisten skins that draw the ripple.
            assertInstanceOf(GlistenButtonSkin.class, button.getSkin());
            assertInstanceOf(GlistenToggleButtonSkin.class, toggle.getSkin());
        });
        click(toggle);
        // After a click the ripple circle grows past a radius of 5.
        waitFor(() -> ((Circle) toggle.lookup(".ripple")).getRadius() > 5);
        fx(() -> {
            assertTrue(toggle.isSelected());
            // A new graphic makes the skin rebuild its children, and the ripple must be kept.
            button.setGraphic(new Label("*")); // the skin rebuilds its children
            assertNotNull(button.lookup(".ripple"));
        });
        click(button);
        waitFor(() -> ((Circle) button.lookup(".ripple")).getRadius() > 5);
    }
}
