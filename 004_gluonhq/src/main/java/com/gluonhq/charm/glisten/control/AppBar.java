package com.gluonhq.charm.glisten.control;

import com.gluonhq.impl.charm.glisten.control.skin.AppBarSkin;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Skin;

/**
 * The bar at the top of the application: a navigation icon, a title, action items, an overflow
 * menu for the menu items and an optional progress bar under them.
 */
public class AppBar extends Control {

    private final ObjectProperty<Node> navIcon = new SimpleObjectProperty<>(this, "navIcon");
    private final ObjectProperty<Node> title = new SimpleObjectProperty<>(this, "title");
    private final ObservableList<Node> actionItems = FXCollections.observableArrayList();
    private final ObservableList<MenuItem> menuItems = FXCollections.observableArrayList();
    private final BooleanProperty progressBarVisible = new SimpleBooleanProperty(this, "progressBarVisible");
    private final BooleanProperty autoHideProgressBar = new SimpleBooleanProperty(this, "autoHideProgressBar", true);
    private final DoubleProperty progress = new SimpleDoubleProperty(this, "progress",
            ProgressIndicator.INDETERMINATE_PROGRESS);
    private final DoubleProperty spacing = new SimpleDoubleProperty(this, "spacing", 8);

    public AppBar() {
        getStyleClass().add("app-bar");
        // the skin's computed minimum follows where its parts were last placed (an overflow button
        // placed while hidden stays past the edge), which would keep the bar wider than the window
        setMinWidth(0);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new AppBarSkin(this);
    }

    /** @return the node at the left, usually a button */
    public final ObjectProperty<Node> navIconProperty() { return navIcon; }
    public final Node getNavIcon() { return navIcon.get(); }
    public final void setNavIcon(Node value) { navIcon.set(value); }

    /** @return the title node */
    public final ObjectProperty<Node> titleProperty() { return title; }
    public final Node getTitle() { return title.get(); }
    public final void setTitle(Node value) { title.set(value); }

    /**
     * Shows the text as the title, in a label with the style class {@code title}.
     *
     * @param text the title text
     */
    public final void setTitleText(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("title");
        setTitle(label);
    }

    /** @return the nodes shown at the right of the title */
    public final ObservableList<Node> getActionItems() { return actionItems; }

    /** @return the items of the overflow menu; the menu button shows only when there are some */
    public final ObservableList<MenuItem> getMenuItems() { return menuItems; }

    /** @return whether the progress bar is shown under the bar */
    public final BooleanProperty progressBarVisibleProperty() { return progressBarVisible; }
    public final boolean isProgressBarVisible() { return progressBarVisible.get(); }
    public final void setProgressBarVisible(boolean value) { progressBarVisible.set(value); }

    /** @return whether the progress bar hides itself when the progress reaches 1.0 (default true) */
    public final BooleanProperty autoHideProgressBarProperty() { return autoHideProgressBar; }
    public final boolean isAutoHideProgressBar() { return autoHideProgressBar.get(); }

    /** @return the progress shown by the bar, -1 (the default) for indeterminate */
    public final DoubleProperty progressProperty() { return progress; }
    public final double getProgress() { return progress.get(); }

    /** @return the space between the parts of the bar */
    public final DoubleProperty spacingProperty() { return spacing; }
    public final double getSpacing() { return spacing.get(); }
}
