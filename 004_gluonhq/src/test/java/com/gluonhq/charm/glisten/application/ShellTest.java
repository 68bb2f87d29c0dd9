/*
 * Tests the MobileApplication shell end to end. Each test starts a TestApp with view factories,
 * acts on it through fx so that calls run on the JavaFX thread, and checks views, history, the app
 * bar, the status bar and glass pane layers. The app field holds the running app of the current
 * test; close runs after each test to close its window, and its null check covers a test that
 * failed before starting one. The view helper throws when a name is not registered, which turns a
 * missing view into a test failure.
 */
package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.StatusBarService;
import com.gluonhq.charm.glisten.TestApp;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.LifecycleEvent;
import com.gluonhq.charm.glisten.control.ProgressBar;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.layout.MobileLayoutPane;
import com.gluonhq.charm.glisten.layout.layer.MenuPopupView;
import com.gluonhq.charm.glisten.mvc.SplashView;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.charm.glisten.visual.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.gluonhq.charm.glisten.TestApp.fx;
import static com.gluonhq.charm.glisten.TestApp.press;
import static com.gluonhq.charm.glisten.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The application shell: views, history, splash, status bar, app bar and glass pane layers.
 */
class ShellTest {

    private TestApp app;

    @AfterEach
    void close() {
        if (app != null) {
            app.close();
        }
    }

    private View view(String name) {
        return fx(() -> app.retrieveView(name).orElseThrow());
    }

    @Test
    void homeUnderAppBarThenSwitchAndBack() {
        // Records lifecycle and app bar calls in the order they happen. After the switch this
        // checks the sequence: home is hidden, then the new view fills the app bar, then the new
        // view is shown.
        List<String> events = new ArrayList<>();
        app = TestApp.start(a -> {
            a.addViewFactory("home", () -> TestApp.view("home"));
            a.addViewFactory("second", () -> new View("second", new Label("2")) {
                @Override
                protected void updateAppBar(AppBar appBar) {
                    events.add("updateAppBar");
                    appBar.setTitleText("Second");
                    appBar.getMenuItems().add(new MenuItem("menu"));
                }
            });
        });
        View home = view("home");
        View second = view("second");
        fx(() -> {
            home.addEventHandler(LifecycleEvent.HIDDEN, e -> events.add("home " + e.getEventType()));
            second.addEventHandler(LifecycleEvent.SHOWN, e -> events.add("second " + e.getEventType()));
        });
        // The glass pane's root is the layout pane with the app bar on top and the current view in
        // the centre.
        MobileLayoutPane main = (MobileLayoutPane) app.getGlassPane().getRoot();
        assertSame(app.getAppBar(), main.getTop());
        assertSame(home, main.getCenter());
        assertTrue(home.isShowing());

        fx(() -> {
            // This button, added before the switch, lets the test check that switching clears
            // action items the new view did not add.
            app.getAppBar().getActionItems().add(new Button("left over"));
            app.switchView("second");
        });
        assertEquals(List.of("home LIFECYCLE_HIDDEN", "updateAppBar", "second LIFECYCLE_SHOWN"), events);
        assertSame(second, main.getCenter());
        assertFalse(home.isShowing());
        assertEquals("Second", ((Label) app.getAppBar().getTitle()).getText());
        assertTrue(app.getAppBar().getActionItems().isEmpty(), "the app bar is reset on a switch");
        // Applies CSS and lays out before the width is compared with the window's.
        app.pulse();
        assertEquals(app.stage.getScene().getWidth(), app.getAppBar().getWidth(), "the bar keeps to the window");

        // Escape is the back button
        fx(() -> app.getGlassPane().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
        // Back on home the title is null, since the bar is reset and home's view sets no title.
        assertSame(home, main.getCenter());
        assertNull(app.getAppBar().getTitle());
    }

    @Test
    void backStepsKeepOnlyUseViews() {
        app = TestApp.start(a -> {
            for (String name : new String[] {"home", "b", "c", "d"}) {
                a.addViewFactory(name, () -> TestApp.view(name));
            }
        });
        fx(() -> {
            app.switchView("b");
            app.switchView("c", ViewStackPolicy.SKIP);
            // c was skipped: back passes the top of the history (b) and leads home, then nowhere
            assertSame(view("home"), app.switchToPreviousView().orElseThrow());
            assertTrue(app.switchToPreviousView().isEmpty());
            assertTrue(view("home").isShowing());

            app.switchView("b");
            app.switchView("c");
            app.switchView("b");
            app.switchView("d");
            // going back does not push again: d -> b -> c -> b -> home
            for (String expected : new String[] {"b", "c", "b", "home"}) {
                assertSame(view(expected), app.switchToPreviousView().orElseThrow(), expected);
            }
            // Switching to an unregistered name returns an empty Optional and leaves the current
            // view showing.
            assertTrue(app.switchView("missing").isEmpty());
            assertTrue(view("home").isShowing());
        });
    }

    /** The colour the desktop status bar service was last given. */
    private static Color statusBarColor() throws Exception {
        // Calls getColor by reflection on the service's runtime class, so the test needs only the
        // interface type to compile.
        StatusBarService service = Services.get(StatusBarService.class).orElseThrow();
        return (Color) service.getClass().getMethod("getColor").invoke(service);
    }

    @Test
    void statusBarColourFollowsCss() throws Exception {
        app = TestApp.start(a -> a.addViewFactory("home", () -> TestApp.view("home")));
        // At start the default theme's app bar colour should reach the status bar. After
        // Theme.DARK is assigned and a pulse applies its CSS, the second colour should follow.
        assertEquals(Color.web("#1976d2"), statusBarColor());
        fx(() -> Theme.DARK.assignTo(app.stage.getScene()));
        app.pulse();
        assertEquals(Color.web("#303f9f"), statusBarColor());
    }

    @Test
    void splashShownFirstThenHomeAndRemoved() {
        app = TestApp.start(a -> {
            a.addViewFactory("home", () -> TestApp.view("home"));
            // The splash names home as the view to show after it, and it lasts 200 ms.
            a.addViewFactory("splash", () -> new SplashView("home", new Label("splash"), Duration.millis(200)));
        });
        assertTrue(fx(() -> app.retrieveView("splash").orElseThrow().isShowing()));
        // The app bar is hidden while the splash shows and visible again once home takes over.
        assertFalse(app.getAppBar().isVisible());
        waitFor(() -> view("home").isShowing());
        assertTrue(app.getAppBar().isVisible());
        // The splash view is removed after the switch and never enters the history, so going back
        // from home goes nowhere.
        assertFalse(app.isViewPresent("splash"));
        assertTrue(fx(() -> app.switchToPreviousView()).isEmpty(), "the splash is not in the history");
    }

    @Test
    void appBarShowsPartsOverflowMenuAndProgress() {
        app = TestApp.start(a -> a.addViewFactory("home", () -> new View("home") {
            @Override
            protected void updateAppBar(AppBar appBar) {
                appBar.setNavIcon(MaterialDesignIcon.HOME.button());
                appBar.setTitleText("Title");
                appBar.getActionItems().add(MaterialDesignIcon.ADD.button());
                appBar.getMenuItems().addAll(new MenuItem("One"), new MenuItem("Two"));
            }
        }));
        AppBar bar = app.getAppBar();
        Node overflow = fx(() -> bar.lookup(".app-bar-overflow-button"));
        assertTrue(overflow.isVisible());
        // Lookups by style class find each part the view set: the nav button with the HOME glyph,
        // the title label, and exactly one action item.
        assertEquals(MaterialDesignIcon.HOME.text, ((Button) bar.lookup(".nav-area .button")).getText());
        assertEquals("Title", ((Label) bar.lookup(".title-box .label")).getText());
        assertEquals(1, ((javafx.scene.Parent) bar.lookup(".action-items")).getChildrenUnmodifiable().size());

        Button more = (Button) fx(() -> overflow.lookup(".button"));
        fx(() -> more.fire());
        // Firing the overflow button shows the layer registered as app-bar-popup-menu; the showing
        // MenuPopupView is then picked from the glass pane layers.
        assertTrue(app.isLayerPresent("app-bar-popup-menu"));
        MenuPopupView popup = fx(() -> (MenuPopupView) app.getGlassPane().getLayers().stream()
                .filter(l -> l instanceof MenuPopupView && l.isShowing()).findFirst().orElseThrow());
        // Lays the scene out before the two menu item nodes are counted.
        app.pulse();
        assertEquals(2, popup.lookupAll(".menu-item").size());
        // a second press on the button closes the popup
        fx(() -> press(more));
        assertFalse(popup.isShowing());

        fx(() -> {
            // Showing the progress bar adds a ProgressBar child and the progress-showing
            // pseudo-class. Setting progress to 1.0 then hides the bar and removes that child.
            bar.setProgressBarVisible(true);
            bar.progressProperty().set(0.5);
        });
        assertTrue(fx(() -> bar.getChildrenUnmodifiable().stream().anyMatch(n -> n instanceof ProgressBar)));
        assertTrue(bar.getPseudoClassStates().toString().contains("progress-showing"));
        fx(() -> bar.progressProperty().set(1.0));
        assertFalse(bar.isProgressBarVisible());
        assertFalse(fx(() -> bar.getChildrenUnmodifiable().stream().anyMatch(n -> n instanceof ProgressBar)));
    }

    @Test
    void glassPaneLayersShowHideAutoHideAndFade() {
        app = TestApp.start(a -> a.addViewFactory("home", () -> TestApp.view("home")));
        GlassPane glassPane = app.getGlassPane();
        Rectangle inside = new Rectangle(50, 50);
        Layer layer = fx(() -> {
            Layer l = new Layer();
            l.getChildren().add(inside);
            glassPane.getLayers().add(l);
            return l;
        });
        // Adding a layer to the glass pane does not draw it. After show and a pulse it is visible
        // and fills the glass pane.
        assertFalse(layer.isVisible(), "a layer is drawn only once shown");
        fx(() -> layer.show());
        app.pulse();
        assertTrue(layer.isShowing() && layer.isVisible());
        assertEquals(glassPane.getWidth(), layer.getWidth());
        assertEquals(glassPane.getHeight(), layer.getHeight());

        Node outside = view("home").getCenter();
        fx(() -> press(inside));
        assertTrue(layer.isShowing());
        // A press on the layer's own content keeps it showing; a press outside hides it, because
        // autoHide is on unless turned off.
        fx(() -> press(outside));
        assertFalse(layer.isShowing() || layer.isVisible(), "hidden by a press outside");

        fx(() -> {
            // With autoHide off, the same outside press leaves the layer showing.
            layer.setAutoHide(false);
            layer.show();
            press(outside);
        });
        assertTrue(layer.isShowing(), "autoHide off keeps it");

        // A background fade shows the .fade node at that opacity, placed directly below the layer
        // among the glass pane's children; a fade of 0 hides it.
        fx(() -> layer.setBackgroundFade(0.5));
        Node fade = glassPane.lookup(".fade");
        assertTrue(fade.isVisible());
        assertEquals(0.5, fade.getOpacity());
        assertEquals(glassPane.getChildren().indexOf(layer) - 1, glassPane.getChildren().indexOf(fade));
        fx(() -> layer.setBackgroundFade(0));
        assertFalse(fade.isVisible());
    }

    @Test
    void layerFactoryCreatesOnceAndIsReplaced() {
        app = TestApp.start(a -> a.addViewFactory("home", () -> TestApp.view("home")));
        // Counts factory calls to show that the layer is created once and then reused.
        AtomicInteger created = new AtomicInteger();
        fx(() -> {
            app.addLayerFactory("menu", () -> {
                created.incrementAndGet();
                return new Layer();
            });
            app.showLayer("menu");
            // The last layer in the list is taken to be the one just shown.
            Layer first = app.getGlassPane().getLayers().get(app.getGlassPane().getLayers().size() - 1);
            assertTrue(first.isShowing());
            app.hideLayer("menu");
            // Hiding by a null name is called too, and the test requires that it does not fail.
            app.hideLayer(null);
            assertFalse(first.isShowing());
            app.showLayer("menu");
            assertEquals(1, created.get(), "shown twice, created once");

            // A new factory under the same name drops the old layer from the glass pane, and the
            // next show creates a fresh one.
            app.addLayerFactory("menu", Layer::new);
            assertFalse(app.getGlassPane().getLayers().contains(first), "the replaced layer is dropped");
            app.showLayer("menu");
            Layer second = app.getGlassPane().getLayers().get(app.getGlassPane().getLayers().size() - 1);
            assertNotSame(first, second);
            assertTrue(second.isShowing());

            // removeLayerFactory returns true for a known name and removes both the name and its
            // layer.
            assertTrue(app.removeLayerFactory("menu"));
            assertFalse(app.isLayerPresent("menu"));
            assertFalse(app.getGlassPane().getLayers().contains(second));
        });
    }
}
