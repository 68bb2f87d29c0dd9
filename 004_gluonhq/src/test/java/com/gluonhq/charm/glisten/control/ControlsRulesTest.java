/*
 * Checks the list, dropdown and toggle-group rules that need no shown window, mostly by reading
 * the controls' lists straight after each change. CharmListView gets most of the tests: with a
 * headers function, its rows list puts a header row before each key's group, keeps a bit set of
 * where the headers sit, and sends changes to listeners. The tests that do lay out cells run
 * inside `fx`, on the FX thread.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.MenuRenderer;
import com.gluonhq.impl.charm.glisten.control.skin.util.HeadersList;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.transformation.SortedList;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.gluonhq.charm.glisten.TestApp.fx;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the controls rest on: header rows, forwarded list changes, list cells, the dropdown's
 * menu, toggle selection.
 */
class ControlsRulesTest {

    /**
     * Runs once before any test, because JavaFX controls can't be created until the toolkit is
     * running.
     */
    @BeforeAll
    static void startToolkit() {
        com.gluonhq.charm.glisten.TestApp.startToolkit(); // controls need it even outside a window
    }

    /**
     * Builds a BitSet with exactly the given indices set, for comparing with `getHeadersIndex`; no
     * arguments give an empty set.
     */
    static BitSet bits(int... set) {
        BitSet bits = new BitSet();
        for (int i : set) {
            bits.set(i);
        }
        return bits;
    }

    @Test
    void headersListSortsByKeyThenItemAndMarksHeaders() {
        CharmListView<String, String> list = new CharmListView<>();
        list.getItems().addAll("banana", "avocado", "cherry", "apple", "blueberry");
        // With no headers function the rows are just the items, in their original order, with no
        // header rows.
        assertEquals(List.of("banana", "avocado", "cherry", "apple", "blueberry"), list.getHeadersList());

        list.setHeadersFunction(s -> s.substring(0, 1));
        HeadersList<String, String> rows = (HeadersList<String, String>) list.getHeadersList();
        // by key, then in the items' order
        assertEquals(List.of("avocado", "avocado", "apple", "banana", "banana", "blueberry", "cherry", "cherry"), rows);
        // Trace with keys a, b, c: header a at 0, avocado and apple at 1 and 2; header b at 3,
        // banana and blueberry at 4 and 5; header c at 6, cherry at 7. A header row holds the
        // first item of its group.
        assertEquals(bits(0, 3, 6), rows.getHeadersIndex());
        // Given a header row's item, `toString` gives its key, here "b" for the header at row 3.
        assertEquals("b", list.toString(rows.get(3)));

        list.setHeadersComparator(Comparator.reverseOrder());
        list.setComparator(Comparator.reverseOrder());
        rows = (HeadersList<String, String>) list.getHeadersList();
        assertEquals(List.of("cherry", "cherry", "blueberry", "blueberry", "banana", "avocado", "avocado", "apple"), rows);
        // Both orders are now reversed: keys c, b, a, and the items in each group in reverse
        // natural order. That gives headers at 0 (one cherry), 2 (two b items) and 5 (two a
        // items).
        assertEquals(bits(0, 2, 5), rows.getHeadersIndex());

        // a new key gets its own header in the same list
        list.getItems().add("date");
        // `rows` is the same list object as before and updates in place. Key d sorts first in
        // reverse order, so each earlier header moves down two rows: 0, 2, 4, 7.
        assertEquals(List.of("date", "date", "cherry", "cherry"), rows.subList(0, 4));
        assertEquals(bits(0, 2, 4, 7), rows.getHeadersIndex());
    }

    @Test
    void sourceChangesAreForwardedWithViewIndices() {
        CharmListView<String, String> list = new CharmListView<>();
        list.getItems().addAll("b", "a");
        // With the identity as the key, each item is its own group, so ["b","a"] gives the rows a,
        // a, b, b.
        list.setHeadersFunction(s -> s);
        HeadersList<String, String> rows = (HeadersList<String, String>) list.getHeadersList();
        List<String> seen = new ArrayList<>();
        rows.addListener((ListChangeListener<String>) c -> {
            while (c.next()) {
                if (c.wasPermutated()) {
                    // A reorder would be recorded here as the new positions of the first two rows.
                    // The expected list has no "perm" entry, so a change of the source comparator
                    // must arrive as a replace of all the rows.
                    seen.add("perm " + c.getPermutation(c.getFrom()) + "," + c.getPermutation(c.getFrom() + 1));
                } else {
                    seen.add((c.wasAdded() ? "add " + c.getAddedSubList() : "") + (c.wasRemoved() ? "rem " + c.getRemoved() : "")
                            + "@" + c.getFrom());
                }
            }
        });
        list.getItems().add("c");
        list.getItems().remove("a");
        ((SortedList<String>) rows.getSource()).setComparator(Comparator.reverseOrder());
        // Adding c adds its header and its row at 4. Removing a drops both of its rows at 0. The
        // reverse sort replaces the four rows at 0.
        assertEquals(List.of("add [c, c]@4", "rem [a, a]@0", "add [c, c, b, b]rem [b, b, c, c]@0"), seen);
        assertEquals(List.of("c", "c", "b", "b"), rows);

        rows.setFunction(s -> s); // a new key function builds the rows anew
        assertEquals(List.of("c", "c", "b", "b"), rows);
        rows.setFunction(null);
        assertEquals(List.of("c", "b"), rows);
        // Two more entries than the three above, so each `setFunction` call reached the listener.
        // With a null function the rows are the plain sorted source, with no headers.
        assertEquals(5, seen.size());
    }

    @Test
    void listEmptyRowsKeepTheirStyleAndTheHeaderFactoryMayBeCleared() {
        CharmListView<String, String> list = new CharmListView<>();
        list.getItems().add("a");
        list.setHeadersFunction(s -> s);
        List<Throwable> errors = new ArrayList<>();
        // A 200-pixel viewport with one item leaves room for empty cells, which must still carry
        // the list-cell style class.
        fx(() -> {
            new Scene(list);
            list.resize(200, 200);
            list.applyCss();
            list.layout();
            assertTrue(list.lookupAll(".list-cell").stream().anyMatch(n -> n instanceof ListCell && ((ListCell<?>) n).isEmpty()));
            Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
            // An exception thrown on the FX thread from a listener goes to the thread's uncaught
            // handler, so the handler is swapped to collect errors while the factory is set and
            // cleared, then restored.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e));
            list.setHeaderCellFactory(l -> new CharmListCell<>());
            list.setHeaderCellFactory(null);
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        });
        assertEquals(List.of(), errors);
    }

    @Test
    void listKeepsItsSelectedRowWhenItemsChange() {
        CharmListView<String, String> list = new CharmListView<>();
        list.getItems().addAll("apple", "mango");
        list.setHeadersFunction(s -> s.substring(0, 1));
        fx(() -> {
            new Scene(list);
            list.resize(200, 200);
            list.applyCss();
            list.layout();
            list.setSelectedItem("mango");
            // Rows were header a, apple, header m, mango. Adding kiwi inserts header k and kiwi
            // before m, so mango moves from row 3 to row 5. The selection has to follow mango
            // rather than stay on an index that is now kiwi, and it must not land on a header.
            list.getItems().add("kiwi");
            ListView<?> inner = (ListView<?>) list.lookup(".list-view");
            int row = inner.getSelectionModel().getSelectedIndex();
            assertEquals("mango", inner.getItems().get(row));
            assertFalse(((HeadersList<?, ?>) inner.getItems()).getHeadersIndex().get(row));
        });
    }

    @Test
    void dropdownMenuFollowsItsItems() {
        MenuItem one = new MenuItem("1"), two = new MenuItem("2"), three = new MenuItem("3");
        DropdownButton dropdown = new DropdownButton(one, two);
        fx(() -> {
            new Scene(dropdown).getRoot().applyCss();
            Menu menu = one.getParentMenu();
            // The dropdown's items belong to a Menu. Its rendered VBox is taken before the
            // changes, so the test shows that the existing rendering is updated, both by `setAll`
            // and by an insert at index 0.
            VBox rendered = (VBox) new MenuRenderer(menu).getMenuRootNode().getContent();
            dropdown.getItems().setAll(two, three);
            dropdown.getItems().add(0, one);
            assertEquals(dropdown.getItems(), menu.getItems());
            assertEquals(List.of("1", "2", "3"), rendered.getChildren().stream().map(n -> ((Labeled) n).getText()).toList());
        });
    }

    @Test
    void toggleGroupSingleAndMultipleSelection() {
        ToggleButton a = new ToggleButton("a"), b = new ToggleButton("b"), c = new ToggleButton("c");
        ToggleButtonGroup group = new ToggleButtonGroup(a, b, c);
        // The group allows a single selection by default: selecting b clears a. Clearing b then
        // leaves no button selected.
        a.setSelected(true);
        b.setSelected(true);
        assertFalse(a.isSelected());
        b.setSelected(false);
        assertFalse(a.isSelected() || b.isSelected() || c.isSelected()); // none selected is allowed

        group.getToggles().remove(c);
        // Once c is out of the group, selecting c doesn't clear b.
        b.setSelected(true);
        c.setSelected(true);
        assertTrue(b.isSelected()); // a removed button is no longer grouped

        // In MULTIPLE mode selecting a keeps b selected.
        group.setSelectionType(SelectionMode.MULTIPLE);
        a.setSelected(true);
        assertTrue(a.isSelected() && b.isSelected());
    }
}
