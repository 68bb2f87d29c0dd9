/*
 * Lays out an app bar as one row (navigation icon, title, action items and an overflow menu
 * button) with an optional progress bar along the bottom edge. The constructor creates the four
 * containers, fills them once through refreshAppBar, then re-runs only the matching refresh method
 * when a control property or list changes. Progress is followed by progressListener, which
 * refreshProgressBar detaches and re-attaches on every call. The bar is created lazily and removed
 * when hidden or, with auto-hide, once progress reaches 1.0. Overflow items are kept in a Menu and
 * shown through a MobileApplication layer.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.ProgressBar;
import com.gluonhq.charm.glisten.layout.layer.MenuPopupView;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.scene.AccessibleRole;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class AppBarSkin extends SkinBase<AppBar> {

    /**
     * Set on the AppBar while a progress bar child exists and cleared again in removeProgressBar.
     */
    private static final PseudoClass PSEUDO_CLASS_PROGRESS_SHOWING = PseudoClass.getPseudoClass("progress-showing");
    /**
     * Floor for the row height before insets, used by computeMinHeight and so also by
     * computePrefHeight.
     */
    private static final int MIN_HEIGHT = 40;

    private final VBox navArea;
    private final VBox titleBox;
    private final HBox actionItems;
    private final AppBarOverFlowMenu overflowMenu;

    /**
     * Created lazily and set back to null on removal, so null means no bar is currently shown.
     */
    private ProgressBar progressBar;
    private ChangeListener<Number> progressListener = (observable, oldValue, newValue) -> {
        AppBar appBar = getSkinnable();
        if (appBar.isProgressBarVisible()) {
            // With auto-hide, any value from 1.0 upward removes the bar instead of drawing it
            // full.
            if (appBar.isAutoHideProgressBar() && newValue.doubleValue() >= 1.0) {
                removeProgressBar();
                // Clearing the property fires the constructor's listener; its refreshProgressBar
                // call registers progressListener again after removeProgressBar detached it.
                appBar.setProgressBarVisible(false);
            } else {
                if (progressBar == null) {
                    // On the first value while visible, the bar is built, the pseudo-class is set
                    // and the bar is appended after the four row children.
                    progressBar = new ProgressBar();
                    appBar.pseudoClassStateChanged(
                            AppBarSkin.PSEUDO_CLASS_PROGRESS_SHOWING, true);
                    getChildren().add(progressBar);
                }
                progressBar.setProgress(newValue.doubleValue());
            }
        }
    };
    
    public AppBarSkin(AppBar control) {
        super(control);
        navArea = new VBox();
        navArea.getStyleClass().setAll("nav-area");
        titleBox = new VBox();
        titleBox.getStyleClass().setAll("title-box");
        actionItems = new HBox();
        actionItems.getStyleClass().setAll("action-items");
        // Bound rather than copied, so later spacing changes on the control reach the action row.
        actionItems.spacingProperty().bind(getSkinnable().spacingProperty());
        overflowMenu = new AppBarOverFlowMenu();

        // These four children stay for the skin's lifetime; only the progress bar is added and
        // removed later.
        getChildren().addAll(navArea, titleBox, actionItems, overflowMenu);

        // Fills the containers from the control's current values before any listener is attached.
        refreshAppBar();

        control.titleProperty().addListener(observable -> refreshTitle());
        control.navIconProperty().addListener(observable -> refreshNavIcon());
        // The InvalidationListener cast selects the Observable overload, so any list change,
        // whatever its size, triggers one full refresh.
        control.getActionItems().addListener((InvalidationListener) observable -> refreshActionItems());
        control.getMenuItems().addListener((InvalidationListener) observable -> refreshOverFlowMenu());
        // Changes to either visibility or auto-hide rebuild the progress state from scratch.
        control.progressBarVisibleProperty().addListener(observable -> refreshProgressBar());
        control.autoHideProgressBarProperty().addListener(observable -> refreshProgressBar());
    }

    private void refreshAppBar() {
        refreshNavIcon();
        refreshTitle();
        refreshActionItems();
        refreshOverFlowMenu();
        refreshProgressBar();
    }

    private void refreshNavIcon() {
        // Cleared first so that a null icon leaves the area empty.
        navArea.getChildren().clear();
        Node navIcon = getSkinnable().getNavIcon();
        if (navIcon != null) {
            navArea.getChildren().setAll(navIcon);
        }
    }
    
    private void refreshTitle() {
        titleBox.getChildren().clear();
        Node title = getSkinnable().getTitle();
        if (title != null) {
            titleBox.getChildren().setAll(title);
        } else {
            // A null title is replaced by an empty Label, so the box always holds one node.
            titleBox.getChildren().setAll(new Label(""));
        }
    }
    
    private void refreshActionItems() {
        // setAll copies the control's current items into the HBox, replacing the previous set.
        actionItems.getChildren().setAll(getSkinnable().getActionItems());
    }
    
    private void refreshOverFlowMenu() {
        ObservableList<MenuItem> overflowMenuItems = getSkinnable().getMenuItems();
        overflowMenu.getItems().setAll(overflowMenuItems);
        // An empty menu hides the button and takes it out of managed layout; layoutChildren checks
        // isVisible to leave its width out of the title and action space.
        if (!overflowMenuItems.isEmpty()) {
            overflowMenu.setVisible(true);
            overflowMenu.setManaged(true);
        }  else {
            overflowMenu.setVisible(false);
            overflowMenu.setManaged(false);
        }
    }
    
    private void refreshProgressBar() {
        // Always starts from a clean state: the bar is removed, the listener detached and the
        // pseudo-class cleared.
        removeProgressBar();
        AppBar appBar = getSkinnable();
        if (appBar.isProgressBarVisible()) {
            double progress = appBar.getProgress();
            // Here only a value of exactly 1.0 suppresses the bar; a value of 0.4, for example,
            // shows a bar at 40%.
            if (appBar.isAutoHideProgressBar() && progress == 1.0) {
                removeProgressBar();
            } else {
                if (progressBar == null) {
                    progressBar = new ProgressBar();
                    appBar.pseudoClassStateChanged(PSEUDO_CLASS_PROGRESS_SHOWING, true);
                    getChildren().add(progressBar);
                }
                progressBar.setProgress(progress);
            }
        }
        // Re-added on every call, visible or not; because removeProgressBar has just detached it,
        // it stays registered once.
        appBar.progressProperty().addListener(progressListener);
    }
    
    private void removeProgressBar() {
        // Finds the bar among the children rather than trusting the field, and sets the field to
        // null only if a bar was found.
        getProgressBar().ifPresent(pb -> {
            getChildren().remove(pb);
            this.progressBar = null;
        });
        // Removing a listener that is not registered does nothing, so calling this twice in a row,
        // as refreshProgressBar can, leaves the same state.
        getSkinnable().progressProperty().removeListener(progressListener);
        getSkinnable().pseudoClassStateChanged(PSEUDO_CLASS_PROGRESS_SHOWING, false);
    }

    /**
     * Returns the first ProgressBar child, or empty; the skin adds at most one, since it creates a
     * bar only while the field is null.
     */
    private Optional<Node> getProgressBar() {
        for (Node node : getChildren()) {
            if (node instanceof ProgressBar) {
                return Optional.of(node);
            }
        }
        return Optional.empty();
    }

    @Override
    protected void layoutChildren(final double x, final double y, final double w, final double h) {
        double currentX = x;
        final double spacing = getSkinnable().getSpacing();
        // Row height without insets: for example, a prefHeight of 64 with top and bottom insets of
        // 4 gives 56, and the progress bar goes below that.
        final double effectiveHeight = getSkinnable().prefHeight(w) - y - snappedBottomInset();
        // currentX began at the left inset x, so adding that inset to w gives the right edge of
        // the content area for the action-width sums below.
        final double effectiveWidth = w + snappedLeftInset();
        navArea.resizeRelocate(currentX, y, navArea.prefWidth(effectiveHeight), effectiveHeight);
        currentX += snapPosition(navArea.prefWidth(effectiveHeight)) + spacing;

        double titleBoxWidth = titleBox.prefWidth(effectiveHeight);
        // Caps the title at the space left: with w 360, currentX 56, actions 96, spacing 8 and a
        // visible 48-wide overflow button this gives 152, so a title preferring 200 gets 152.
        final double expectedTitleBoxWidth = w - (currentX + actionItems.prefWidth(h) + (overflowMenu.isVisible() ? spacing + overflowMenu.prefWidth(h) : 0D));
        titleBoxWidth = (titleBoxWidth > expectedTitleBoxWidth) ? expectedTitleBoxWidth : titleBoxWidth;
        titleBox.resizeRelocate(currentX, y, titleBoxWidth, effectiveHeight);
        currentX += snapPosition(titleBoxWidth) + spacing;

        final double overflowMenuWidth = snapPosition(overflowMenu.prefWidth(h));
        // For example, with effectiveWidth 360, currentX 216, spacing 8 and a visible 48-wide
        // overflow button, the actions get 88.
        double actionItemWidth = (overflowMenu.isVisible()) ?
                effectiveWidth - (currentX + spacing + overflowMenuWidth) :
                effectiveWidth - currentX;
        final double actionItemMinWidth = actionItems.minWidth(effectiveHeight);
        // The actions never go below their minimum width, even if that pushes the overflow button
        // past the edge.
        actionItemWidth = (actionItemWidth > actionItemMinWidth) ? actionItemWidth : actionItemMinWidth;
        actionItems.resizeRelocate(currentX, y, actionItemWidth, effectiveHeight);
        currentX += actionItemWidth + spacing;

        // The overflow button is placed after the actions even when hidden; a hidden node is not
        // drawn.
        overflowMenu.resizeRelocate(currentX, y, overflowMenuWidth, effectiveHeight);

        if (getSkinnable().isProgressBarVisible() && progressBar != null) {
            // Spans the full control width including both insets and starts at x 0, directly under
            // the row.
            final double progressBarWidth = w + snappedLeftInset() + snappedRightInset();
            final double progressBarHeight = progressBar.prefHeight(progressBarWidth);
            progressBar.resizeRelocate(0, y + effectiveHeight, progressBarWidth, progressBarHeight);
        }
    }

    @Override
    protected double computeMinHeight(final double width,
                                      final double topInset,
                                      final double rightInset,
                                      final double bottomInset,
                                      final double leftInset) {
        // Insets of 4 and 4, for example, give 48.
        return topInset + MIN_HEIGHT + bottomInset;
    }

    @Override
    protected double computePrefWidth(final double height,
                                      final double topInset,
                                      final double rightInset,
                                      final double bottomInset,
                                      final double leftInset) {
        // Sums the preferred widths of the four parts with no spacing between them.
        return leftInset + navArea.prefWidth(height)+ titleBox.prefWidth(height) +
                actionItems.prefWidth(height) + overflowMenu.prefWidth(height) + rightInset;
    }

    @Override
    protected double computePrefHeight(final double width,
                                       final double topInset,
                                       final double rightInset,
                                       final double bottomInset,
                                       final double leftInset) {
        // Includes the progress bar when present, since it is one of the children.
        double tallestChildHeight = 0d;
        for (final Node node : getChildren()) {
            tallestChildHeight = Math.max(node.prefHeight(-1), tallestChildHeight);
        }
        final double minHeight = computeMinHeight(width, topInset, rightInset, bottomInset, leftInset);
        double prefHeight = topInset + tallestChildHeight + bottomInset;
        // With insets 4 and 4, a tallest child of 48 gives 56, while a tallest child of 20 gives
        // 28 and is raised to the minimum of 48.
        prefHeight = (prefHeight > minHeight) ? prefHeight : minHeight;
        return prefHeight;
    }

    @Override
    protected double computeMaxHeight(final double width,
                                      final double topInset,
                                      final double rightInset,
                                      final double bottomInset,
                                      final double leftInset) {
        // Max equals pref, so a parent cannot stretch the bar taller than its content.
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

    /**
     * Overflow button: a StackPane holding a MORE_VERT icon button whose action toggles a popup
     * built from the items kept in menu.
     */
    private class AppBarOverFlowMenu extends StackPane {

        private static final String POPUP_MENU = "app-bar-popup-menu";

        private final Button menuButton = MaterialDesignIcon.MORE_VERT.button();
        private MenuPopupView popup;
        private final Menu menu;

        public AppBarOverFlowMenu() {
            getStyleClass().setAll("app-bar-overflow-button");
            setAccessibleRole(AccessibleRole.BUTTON);
            setFocusTraversable(true);
            // The button's action toggles the popup, and consuming the event stops it from
            // reaching parent handlers.
            menuButton.setOnAction(event -> {
                fire();
                event.consume();
            });
            visibleProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue && getChildren().isEmpty()) {
                    setFocusTraversable(true);
                }
            });
            // The Menu only stores the items later handed to MenuPopupView; getItems exposes its
            // list to refreshOverFlowMenu.
            menu = new Menu();
            getChildren().add(menuButton);
        }

        private ObservableList<MenuItem> getItems() {
            return menu.getItems();
        }

        private void fire() {
            // A showing popup is hidden. Otherwise the layer is registered under POPUP_MENU only
            // if no layer of that name exists (its factory builds the MenuPopupView and stores it
            // in popup), and then it is shown.
            if (popup != null && popup.isShowing()) {
                popup.hide();
            } else {
                if (!MobileApplication.getInstance().isLayerPresent(POPUP_MENU)) {
                    MobileApplication.getInstance().addLayerFactory(POPUP_MENU, () ->
                            popup = new MenuPopupView(menuButton, menu));
                }
                MobileApplication.getInstance().showLayer(POPUP_MENU);
            }
        }
    }
}
