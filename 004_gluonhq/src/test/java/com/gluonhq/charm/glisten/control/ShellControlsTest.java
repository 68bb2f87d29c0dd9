/*
 * Tests Glisten controls that need only a running shell: a full-screen dialog view, toasts, the
 * navigation drawer, expansion panels and icons. The toolkit starts once for the whole class. Each
 * test that needs an app builds a fresh TestApp with its own view factories and keeps it in a
 * field, so the teardown can close it. The checks cover how a full-screen dialog restyles and
 * refills the app bar and then restores it. They also cover how toasts queue on one shared layer,
 * how drawer items fire events and switch views, and how expansion panels lay out, swap content
 * and pick a default button.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.TestApp;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.layout.layer.SidePopupView;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.impl.charm.glisten.control.skin.ExpansionPanelSkin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.gluonhq.charm.glisten.TestApp.click;
import static com.gluonhq.charm.glisten.TestApp.fx;
import static com.gluonhq.charm.glisten.TestApp.press;
import static com.gluonhq.charm.glisten.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The controls that need only the shell: full-screen dialog, toast, navigation drawer, expansion
 * panels and icons.
 */
class ShellControlsTest {

    /**
     * Set only by tests that start an app; it stays null in the test that builds detached panels.
     */
    private TestApp app;

    @BeforeAll
    static void toolkit() {
        // Runs once before any test, so the toolkit is up before any test creates nodes or an app.
        TestApp.startToolkit();
    }

    @AfterEach
    void close() {
        // The null check covers the test that never starts an app.
        if (app != null) {
            app.close();
        }
    }

    @Test
    void fullScreenDialogFillsTheAppBar() {
        // A one-element array lets the close-button lambda change the count; after one press it
        // must read 1.
        int[] closed = {0};
        Button save = new Button("SAVE");
        app = TestApp.start(a -> {
            a.addViewFactory("home", () -> TestApp.view("home"));
            a.addViewFactory("dialog", () -> {
                FullScreenDialogView dialog = new FullScreenDialogView("dialog");
                dialog.setTitle(new Label("Edit"));
                dialog.getButtons().add(save);
                dialog.setContent(new Label("body"));
                dialog.setOnCloseButtonPressed(e -> closed[0]++);
                return dialog;
            });
        });
        AppBar bar = app.getAppBar();
        // Switching to the dialog view rewrites the one shared app bar, and the same bar reference
        // is checked again after switching back.
        fx(() -> app.switchView("dialog"));
        assertTrue(bar.getStyleClass().contains("dialog-fullscreen"));
        // The nav icon becomes a button whose text is the CLEAR glyph.
        Button close = (Button) bar.getNavIcon();
        assertEquals(MaterialDesignIcon.CLEAR.text, close.getText());
        assertEquals("Edit", ((Label) bar.getTitle()).getText());
        // The dialog's buttons become the bar's action items in the same order, with nothing else
        // added.
        assertEquals(List.of(save), bar.getActionItems());
        fx(() -> press(close));
        assertEquals(1, closed[0]);
        // Switching to an ordinary view must remove the full-screen style class.
        fx(() -> app.switchView("home"));
        assertFalse(bar.getStyleClass().contains("dialog-fullscreen"));
    }

    @Test
    void toastsQueueAndCancel() throws Exception {
        app = TestApp.start(a -> a.addViewFactory("home", () -> TestApp.view("home")));
        Toast one = new Toast("one");
        Toast two = new Toast("two", Toast.LENGTH_LONG);
        // The toast layer is read by reflection from a static field, and get(null) works only
        // because that field is static; both toasts share this one layer and label.
        Field field = Toast.class.getDeclaredField("toastView");
        field.setAccessible(true);
        Layer view = (Layer) field.get(null);
        Label message = (Label) view.getChildren().get(0);
        // The whole sequence runs in one fx block, so each assertion sees the state left by the
        // call just before it.
        fx(() -> {
            one.show();
            two.show();
            // While one is showing, showing two queues it in pendingToasts instead of replacing
            // the message.
            assertEquals(List.of(two), Toast.pendingToasts, "the second waits");
            assertTrue(view.isShowing() && view.isMouseTransparent());
            assertEquals("one", message.getText());
            // Cancelling the showing toast moves the queued one into the same label and empties
            // the queue.
            one.cancel();
            assertEquals("two", message.getText());
            assertTrue(Toast.pendingToasts.isEmpty());
            // With nothing queued, cancelling the last toast hides the layer.
            two.cancel();
            assertFalse(view.isShowing());
        });
    }

    @Test
    void drawerItemSwitchesView() {
        app = TestApp.start(a -> {
            a.addViewFactory("home", () -> TestApp.view("home"));
            a.addViewFactory("second", () -> TestApp.view("second"));
        });
        int[] headerActions = {0};
        List<Object> selected = new ArrayList<>();
        NavigationDrawer.ViewItem second = new NavigationDrawer.ViewItem("Second", MaterialDesignIcon.EDIT.graphic(), "second");
        // The drawer is built and shown in a SidePopupView inside fx, then returned so later
        // lookups can reach its nodes.
        NavigationDrawer drawer = fx(() -> {
            NavigationDrawer d = new NavigationDrawer();
            NavigationDrawer.Header header = new NavigationDrawer.Header("Title", "Sub", MaterialDesignIcon.HOME.graphic());
            header.setOnAction(e -> headerActions[0]++);
            d.setHeader(header);
            d.getItems().addAll(new NavigationDrawer.Item("Plain"), second);
            d.setFooter(new NavigationDrawer.Footer("Foot", MaterialDesignIcon.WARNING.graphic()));
            // The handler records the selection at event time, so the list shows both which item
            // was selected and how many events fired.
            d.addEventHandler(NavigationDrawer.ITEM_SELECTED, e -> selected.add(d.getSelectedItem()));
            new SidePopupView(d).show();
            return d;
        });
        // A pulse runs before the CSS lookups, which need the drawer's header, item and footer
        // labels to be in place.
        app.pulse();
        assertEquals("Title", ((Label) drawer.lookup(".header .title")).getText());
        assertEquals("Sub", ((Label) drawer.lookup(".header .subtitle")).getText());
        assertEquals("Second", ((Label) second.lookup(".item-label")).getText());
        assertEquals("Foot", ((Label) drawer.lookup(".footer .footer-label")).getText());
        fx(() -> {
            // The header click should run only its action, while the click on second selects it
            // and switches the view.
            click(drawer.getHeader());
            click(second);
        });
        assertEquals(1, headerActions[0]);
        // Exactly one ITEM_SELECTED event, for second, so the header click fired no selection.
        assertEquals(List.of(second), selected);
        assertTrue(second.getPseudoClassStates().toString().contains("selected"));
        // A ViewItem carries a view name, and selecting it must make that view the one showing.
        assertTrue(fx(() -> app.retrieveView("second").orElseThrow().isShowing()));
    }

    @Test
    void expansionPanelsOpenWithGapAndIconsShowGlyphs() {
        ExpansionPanel first = new ExpansionPanel(new Label("summary"), new Label("body"));
        ExpansionPanel last = new ExpansionPanel(new Label("other"), new Label("more"));
        Icon icon = new Icon(MaterialDesignIcon.EDIT);
        app = TestApp.start(a -> a.addViewFactory("home",
                () -> new View("home", new VBox(new ExpansionPanelContainer(first, last), icon))));
        app.pulse();
        Node container = first.getParent();
        // Before any panel expands, the container holds one Separator, between its two panels.
        assertEquals(1, container.lookupAll(".separator").stream().filter(n -> n instanceof Separator).count());
        Button expand = (Button) first.lookup(".expand-button");
        assertEquals(MaterialDesignIcon.KEYBOARD_ARROW_DOWN.text, expand.getText());
        // Firing the expand button sets expanded and flips the glyph from arrow down to arrow up.
        fx(expand::fire);
        assertTrue(first.isExpanded());
        assertEquals(MaterialDesignIcon.KEYBOARD_ARROW_UP.text, expand.getText());
        // Layout is measured only after the expand button is enabled again and a pulse has run.
        waitFor(() -> !expand.isDisabled());
        app.pulse();
        // An expanded panel has no separator next to it. Instead, last must start at least 20 px
        // below the bottom of first.
        assertEquals(0, container.lookupAll(".separator").size());
        assertNotNull(first.getExpandedContent().getScene());
        assertTrue(last.getLayoutY() >= first.getLayoutY() + first.getHeight() + 20, "a 20 px gap opens");

        // An Icon's first child is a Label whose text is the glyph and whose font family is
        // Material Icons.
        Label glyph = (Label) icon.getChildrenUnmodifiable().get(0);
        assertEquals(MaterialDesignIcon.EDIT.text, glyph.getText());
        assertEquals("Material Icons", glyph.getFont().getFamily());
    }

    @Test
    void expandedPanelKeepsOneContentAndOneDefaultButton() {
        // Built with no app or scene, because these checks only touch the panel's children and
        // buttons.
        ExpansionPanel.ExpandedPanel panel = new ExpansionPanel.ExpandedPanel();
        Label first = new Label("first");
        panel.setContent(first);
        // Setting content again swaps out the old node instead of adding a second one.
        panel.setContent(new Label("second"));
        assertFalse(panel.getChildrenUnmodifiable().contains(first), "a new content replaces the old");
        // Null content removes the content child and leaves two children.
        panel.setContent(null);
        assertEquals(2, panel.getChildrenUnmodifiable().size(), "separator and button bar left");
        Button ok = new Button("OK");
        panel.getButtons().add(ok);
        // Only the last button added carries default-button, so OK, added first, does not.
        panel.getButtons().add(new Button("SAVE"));
        assertFalse(ok.getStyleClass().contains("default-button"));
        assertTrue(panel.getButtons().get(1).getStyleClass().contains("default-button"));

        // A panel with no expanded content, set expanded before any skin exists.
        ExpansionPanel open = new ExpansionPanel(new Label("summary"), null);
        open.setExpanded(true);
        // The skin is built inside fx and holds only the expand button, with no node for the null
        // content.
        assertEquals(1, fx(() -> new ExpansionPanelSkin(open)).getChildren().size(), "only the expand button");
    }
}
