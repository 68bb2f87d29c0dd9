/*
 * A control that keeps an observable list of ToggleButtons and, in SINGLE mode, makes selecting
 * one button clear all the others. Changes to the list attach or detach a per-button listener on
 * each button's selected property. The map records which listener belongs to which button so that
 * removal detaches that same listener. MULTIPLE mode leaves the buttons independent.
 * ToggleButtonGroupSkin renders the control.
 */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.ToggleButtonGroupSkin;

import java.util.HashMap;

import javafx.beans.DefaultProperty;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Skin;
import javafx.scene.control.ToggleButton;

@DefaultProperty("toggles")
/**
 * Enhancement to {@link ToggleGroup} to create toggle group having
 * {@link ToggleButton}s that closely resemble {@link RadioButton}
 * 
 */
public class ToggleButtonGroup extends Control {

    private ObservableList<ToggleButton> toggles;
    /**
     * Removal needs the exact listener instance that was attached, so each listener is stored
     * under its button when the button is added.
     */
    private HashMap<ToggleButton, SelectionListener> toggleButtonToSelectionListener = new HashMap<>();

    /**
     * For toggle button group, toggle state could be
     * {@link SelectionMode#SINGLE} or {@link SelectionMode#MULTIPLE}
     * 
     */
    public final ObjectProperty<SelectionMode> selectionTypeProperty() {
        return selectionType;
    }

    public final void setSelectionType(SelectionMode value) {
        selectionType.set(value);
    }

    public final SelectionMode getSelectionType() {
        return selectionType.get();
    }

    /**
     * Starts as SINGLE. Changing the mode does not alter current selections; it only affects the
     * next change to a button's selected state.
     */
    private final ObjectProperty<SelectionMode> selectionType = new SimpleObjectProperty<>(SelectionMode.SINGLE);

    private static final String DEFAULT_STYLE_CLASS = "toggle-button-group";

    public ToggleButtonGroup(ToggleButton... toggleButtons) {
        // Chaining to the no-arg constructor first registers the list listener, so the buttons
        // added below get their selection listeners.
        this();
        getToggles().addAll(toggleButtons);
    }

    public ToggleButtonGroup() {
        toggles = FXCollections.observableArrayList();

        getStyleClass().add(DEFAULT_STYLE_CLASS);

        this.getToggles().addListener((ListChangeListener) c -> togglesChanged(c));
    }

    public final ObservableList<ToggleButton> getToggles() {
        return toggles;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ToggleButtonGroupSkin(this);
    }

    /**
     * One change can carry both added and removed buttons, as in a replace. This method handles
     * the added buttons first, then the removed ones.
     */
    private void togglesChanged(ListChangeListener.Change<? extends ToggleButton> c) {
        while (c.next()) {
            if (c.wasAdded()) {
                for (ToggleButton toggleButton : c.getAddedSubList()) {
                    SelectionListener selectionListener = new SelectionListener(toggleButton);
                    toggleButtonToSelectionListener.put(toggleButton, selectionListener);
                    toggleButton.selectedProperty().addListener(selectionListener);
                }
            }
            if (c.wasRemoved()) {
                for (ToggleButton toggleButton : c.getRemoved()) {
                    SelectionListener selectionListener = toggleButtonToSelectionListener.get(toggleButton);
                    toggleButton.selectedProperty().removeListener(selectionListener);
                    toggleButtonToSelectionListener.remove(toggleButton);
                }
            }
        }
    }

    /**
     * Each instance is bound to one button and reads the group's mode and toggle list whenever
     * that button's selected state changes.
     */
    private class SelectionListener implements InvalidationListener {

        private ToggleButton toggleButton;

        public SelectionListener(ToggleButton toggleButton) {
            this.toggleButton = toggleButton;
        }

        @Override
        public void invalidated(Observable observable) {
            if (getSelectionType() == SelectionMode.SINGLE) {
                // Deselecting a button does nothing, so SINGLE mode can leave no button selected.
                // For example, selecting B while A is selected clears A. A's listener then sees A
                // unselected and stops, so the updates end there.
                if (toggleButton.isSelected()) {
                    // Unselect all other toggle buttons
                    for (ToggleButton tb : getToggles()) {
                        if (tb != toggleButton) {
                            tb.setSelected(false);
                        }
                    }
                }
            }
        }
    }

}
