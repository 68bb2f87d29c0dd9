/*
 * Checks that a new RemoteObservableList starts READY with no exception and reports each edit as a
 * normal list change.
 */
package com.gluonhq.charm.connect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;

import org.junit.jupiter.api.Test;

class RemoteObservableListTest {

    @Test
    void listStartsReadyAndReportsItsChanges() {
        RemoteObservableList<String> list = new RemoteObservableList<>();
        assertEquals(RemoteObservableList.State.READY, list.getState());
        assertNull(list.getException());

        List<String> changes = new ArrayList<>();
        list.addListener((ListChangeListener<String>) c -> {
            while (c.next()) {
                // Each change is recorded as added, a dash, then removed.
                changes.add(c.getAddedSubList() + "-" + c.getRemoved());
            }
        });
        list.addAll("a", "c");
        list.add(1, "b");
        list.set(2, "d");
        list.remove("a");
        assertEquals(List.of("b", "d"), list);
        // Four edits give four changes: addAll adds a and c, the insert adds b, set(2) replaces c
        // with d in one change, and remove takes a, leaving b and d.
        assertEquals(List.of("[a, c]-[]", "[b]-[]", "[d]-[c]", "[]-[a]"), changes);
    }
}
