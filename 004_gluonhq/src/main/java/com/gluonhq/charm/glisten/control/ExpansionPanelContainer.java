package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.ExpansionPanelContainerSkin;

import javafx.beans.DefaultProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * <p>A container for expansion panels.</p>
 */
@DefaultProperty("items")
public class ExpansionPanelContainer extends Control {
    
    /**
     * Constructs a new container.
     */
    public ExpansionPanelContainer() {
        getStyleClass().add(DEFAULT_STYLE_CLASS);
    }
    
    /**
     * Constructs a new container with initial panels.
     *
     * @param expansionPanels the initial panels
     */
    public ExpansionPanelContainer(ExpansionPanel... expansionPanels) {
        this();
        // Panels are added in argument order; calling it with no arguments gives an empty
        // container.
        getItems().addAll(expansionPanels);
    }

    /**
     * This is the default property, so panels declared inside the container in FXML land here.
     */
    private final ObservableList<ExpansionPanel> items = FXCollections.observableArrayList();

    /**
     * Returns the list of expansion panels for this container
     * @return the list of expansion panels
     */
    public final ObservableList<ExpansionPanel> getItems() {
        return items;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new ExpansionPanelContainerSkin(this);
    }

    private static final String DEFAULT_STYLE_CLASS = "expansion-panel-container";

}
