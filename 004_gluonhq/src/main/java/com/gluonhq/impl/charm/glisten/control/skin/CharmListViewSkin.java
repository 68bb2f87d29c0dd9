/*
 * Renders a CharmListView through an inner JavaFX ListView whose items are the control's headers
 * list, a flat list where header rows sit among the items and a BitSet marks which rows are
 * headers. Each inner cell lets a lazily built header or regular CharmListCell render the row,
 * then copies its text, graphic, style and pseudo classes. Once the inner ListView has its skin,
 * the VirtualFlow and scrollbar are looked up, and scrolling drives a floating header Label that
 * shows the section header of the top visible row. Pull-to-refresh swaps the flow's event
 * dispatcher while a touch drags down from the top, then runs the control's handler on a daemon
 * thread. Selection is mirrored both ways between the control's selectedItem and the inner list,
 * with the updatingItem flag stopping the echo.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.glisten.control.CharmListCell;
import com.gluonhq.charm.glisten.control.CharmListView;
import com.gluonhq.impl.charm.glisten.control.RefreshIndicator;
import com.gluonhq.impl.charm.glisten.control.skin.util.HeadersList;
import com.gluonhq.impl.charm.glisten.control.skin.util.ReflectionUtils;
import com.gluonhq.impl.charm.glisten.util.GlistenSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;
import javafx.collections.ObservableSet;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventDispatcher;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SkinBase;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.shape.Rectangle;

public class CharmListViewSkin<T, K extends Comparable> extends SkinBase<CharmListView<T, K>> {

    /**
     * Key watched in the control's properties map: adding it refreshes the inner list and requests
     * layout, and the listener then removes it so the same key can be added again.
     */
    public static final String RECREATE = "listRecreateKey";

    /**
     * Pull distance in pixels at which a release starts a refresh; also the divisor for pull
     * progress and the y where the refreshing indicator sits.
     */
    private static final double START_REFRESH_POSITION = 35;
    /**
     * Upper bound for pullPosition, so the indicator never drops more than this far.
     */
    private static final double END_PULL_POSITION = 55;
    /**
     * Minimum vertical screen distance between press and release for the gesture to count as a
     * drag rather than a click.
     */
    private static final double TOLERANCE = 10;

    /**
     * Pseudo classes the inner ListCell manages itself, so they are never copied from the delegate
     * cells.
     */
    private static final List<String> COMMON_CELL_PSEUDO_CLASSES = Arrays.asList("odd", "even","selected", "focused", "empty", "filled");

    /**
     * Screen y of the last mouse press; -1 means no press is pending.
     */
    private double pressPoint = -1;

    private RefreshIndicator refreshIndicator;
    /**
     * Accumulated pull distance, used directly as the indicator's layoutY.
     */
    private double pullPosition;

    private PullToRefreshTouchPressed pullToRefreshTouchPressed;
    private PullToRefreshTouchReleased pullToRefreshTouchReleased;
    /**
     * The flow's own dispatcher, saved so stopPullToRefresh can put it back after a pull.
     */
    private EventDispatcher flowEventDispatcher;
    /**
     * True only between a touch press at the top of the list and its release; scrollListener
     * ignores scrolls while it is false.
     */
    private boolean touchPressedOnTop;

    /**
     * Guard set while one side of the selection sync writes to the other, so the resulting change
     * listener does not write back.
     */
    private boolean updatingItem;
    /**
     * Ensures at most one waiting selectedIndex listener exists at a time.
     */
    private boolean selectionAwaited;

    private HeadersList<T, K> headersList;
    /**
     * Bit i is set when row i of headersList is a header row; replaced together with headersList
     * in updateHeadersList.
     */
    private BitSet headersIndex;
    private VirtualFlow flow;
    private ScrollBar scrollbar;

    /**
     * Off-scene header cell used only to render the floating header's content, which is then
     * copied into the floatingHeader label.
     */
    private CharmListCell<T> floatingHeaderCell;

    private final ListView<T> listView = new ListView<>();
    /**
     * Bound to the scrollbar width only on desktop; elsewhere it stays 0, so the floating header
     * and its clip span the full padded width.
     */
    private final DoubleProperty scrollbarWidth = new SimpleDoubleProperty();
    private final BooleanProperty floatingHeaderVisible = new SimpleBooleanProperty();
    /**
     * Row index of the header the floating label shows; -1 means none chosen yet.
     */
    private final IntegerProperty floatingHeaderIndex = new SimpleIntegerProperty(-1);
    private final BooleanProperty topCellHeader = new SimpleBooleanProperty();
    /**
     * Index of the first visible cell at the last check; -1 forces enableFloatingHeader to
     * recompute.
     */
    private final IntegerProperty topCellIndex = new SimpleIntegerProperty(-1);
    /**
     * The top cell's layoutY when that cell is a header, otherwise 0; drives the push-up offset of
     * the floating header.
     */
    private final DoubleProperty topCellPosition = new SimpleDoubleProperty();
    private final Label floatingHeader;

    /**
     * Pull logic: downward deltas grow pullPosition at 0.4 of the delta until 35, then at 0.2,
     * capped at 55. Example: from 0 a delta of 20 gives 8 and progress 8/35; from 40 a delta of 20
     * gives 44. Negative deltas shrink it, and once below 0 the indicator hides.
     */
    private EventHandler<ScrollEvent> scrollListener = (final ScrollEvent event) -> {
        final double delta = event.getDeltaY();
        // Upward scrolls only count while something is already pulled, and nothing happens while a
        // refresh is already showing.
        if (touchPressedOnTop && (delta > 0 || pullPosition > 0) && ! getSkinnable().isRefreshIndicatorVisible()) {
            if (refreshIndicator == null) {
                refreshIndicator = new RefreshIndicator();
                getChildren().add(refreshIndicator);
            }
            refreshIndicator.setVisible(true);
            refreshIndicator.setMode(RefreshIndicator.Mode.PULLING);

            final double rateOfTranslation = pullPosition < START_REFRESH_POSITION ? 0.4 : 0.2;
            pullPosition += delta * rateOfTranslation;
            if (pullPosition > END_PULL_POSITION) {
                pullPosition = END_PULL_POSITION;
            }
            refreshIndicator.setPullProgress(pullPosition / START_REFRESH_POSITION);
            refreshIndicator.setLayoutY(pullPosition);
            if (pullPosition < 0 && refreshIndicator != null) {
                refreshIndicator.setVisible(false);
            }
        }
    };

    /**
     * Installed as the flow's dispatcher during a pull: scroll and touch events go to the pull
     * handlers and null is returned without calling the tail, so the flow itself neither scrolls
     * nor sees these events.
     */
    private EventDispatcher pullToRefreshEventDispatcher = (event, tail) -> {
        if (event instanceof ScrollEvent) {
            scrollListener.handle((ScrollEvent) event);
        } else if (event instanceof TouchEvent) {
            final TouchEvent touchEvent = (TouchEvent) event;
            if (touchEvent.getEventType().equals(TouchEvent.TOUCH_RELEASED)) {
                pullToRefreshTouchReleased.handle(touchEvent);
            } else if (touchEvent.getEventType().equals(TouchEvent.TOUCH_PRESSED)) {
                pullToRefreshTouchPressed.handle(touchEvent);
            }
        }
        return null;
    };

    private final CharmListView<T, K> charmListView;

    /**
     * Builds the inner list, its cell factory, the floating header, clipping and the
     * drag-versus-click filter; everything that needs the VirtualFlow waits for the inner
     * ListView's skin.
     */
    public CharmListViewSkin(CharmListView<T, K> control) {
        super(control);
        charmListView = control;
        listView.setFocusTraversable(false);

        // The flow and scrollbar exist only once the inner ListView has a skin; this listener
        // removes itself on first success, so setup runs once.
        final InvalidationListener skinListener = new InvalidationListener() {
            @Override
            public void invalidated(final Observable o) {
                if (listView.getSkin() != null) {
                    listView.skinProperty().removeListener(this);

                    flow = (VirtualFlow) listView.lookup(".virtual-flow");
                    scrollbar = (ScrollBar) listView.lookup(".scroll-bar");
                    if (Platform.isDesktop()) {
                        scrollbarWidth.bind(scrollbar.widthProperty());
                    }
                    // Every scrollbar value change re-evaluates the top visible cell and whether
                    // the floating header shows.
                    scrollbar.valueProperty().addListener((s) -> floatingHeaderVisible.set(enableFloatingHeader()));

                    setupPullToRefresh();

                    installListeners();
                }
            }
        };
        listView.skinProperty().addListener(skinListener);
        // Moving the list into a new scene rebuilds its cells through ReflectionUtils; before the
        // skin exists flow is null and this is skipped.
        listView.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null && flow != null) {
                ReflectionUtils.recreateCells(flow);
            }
        });

        headersList = (HeadersList<T, K>) control.getHeadersList();
        listView.setItems(headersList);
        headersIndex = headersList.getHeadersIndex();
        listView.setPlaceholder(control.getPlaceholder());

        // One inner ListCell per virtual row; each keeps its own header and regular delegate,
        // built on first need and reused across rows.
        listView.setCellFactory(lv -> {

            final ListCell<T> cell = new ListCell<T>() {

                private boolean isHeader;
                CharmListCell currentCell, regularCell, headerCell;

                // Snapshot of the cell's initial style classes, restored whenever the row becomes
                // empty.
                private final List defaultStyleClasses = new ArrayList<>(getStyleClass());

                @Override protected void updateItem(T item, boolean empty) {
                    super.updateItem(item, empty);

                    // Clears the previous delegate's pseudo classes before the delegate may switch
                    // between header and regular, so no stale state remains; they are reapplied at
                    // the end.
                    applyPseudoClasses(false);

                    if (item != null && ! empty) {

                        isHeader = headersIndex.get(getIndex());
                        if (isHeader) {
                            currentCell = getHeaderCell();
                        } else {
                            currentCell = getRegularCell();
                        }
                        // The delegate is only a renderer: its output is copied onto this cell,
                        // which is what the list displays.
                        currentCell.updateItem(item, empty);
                        setGraphicTextGap(currentCell.getGraphicTextGap());
                        setText(currentCell.getText());
                        setGraphic(currentCell.getGraphic());
                        setStyle(currentCell.getStyle());

                        setStyleClasses(isHeader);
                    } else {
                        setText(null);
                        setGraphic(null);
                        setStyle(null);
                        getStyleClass().setAll(defaultStyleClasses);
                    }
                    applyPseudoClasses(true);
                }

                // The header factory is read only when this cell first needs a header delegate;
                // later factory changes reach rows through ReflectionUtils.recreateCells, which
                // builds new cells.
                private CharmListCell<T> getHeaderCell() {
                    if (headerCell == null) {
                        if (getSkinnable().getHeaderCellFactory() != null) {
                            headerCell = getSkinnable().getHeaderCellFactory().call(control);
                        } else {
                            headerCell = createDefaultCellImpl(true);
                        }
                    }
                    return headerCell;
                }

                private CharmListCell<T> getRegularCell() {
                    if (regularCell == null) {
                        if (getSkinnable().getCellFactory() != null) {
                            regularCell = getSkinnable().getCellFactory().call(control);
                        } else {
                            regularCell = createDefaultCellImpl(false);
                        }
                    }
                    return regularCell;
                }

                // Uses the delegate's style classes plus a header-cell or regular-cell marker, and
                // writes them only when they differ so unchanged rows do not trigger style
                // updates.
                private void setStyleClasses(boolean isHeader) {
                    List<String> newStyles = new ArrayList<>(currentCell.getStyleClass());
                    newStyles.add(isHeader ? "header-cell" : "regular-cell");
                    if(!sameStyles(getStyleClass(), newStyles)) {
                        getStyleClass().setAll(newStyles);
                    }
                }

                // Turns each of the delegate's own pseudo classes on or off on this cell, skipping
                // the common ones ListCell already handles.
                private void applyPseudoClasses(boolean pseudoClassState) {

                    if (currentCell != null) {
                        ObservableSet<PseudoClass> pseudoClasses = currentCell.getPseudoClassStates();
                        for (PseudoClass pseudoClass : pseudoClasses) {
                            if (! (COMMON_CELL_PSEUDO_CLASSES.contains(pseudoClass.getPseudoClassName()))) {
                                pseudoClassStateChanged(pseudoClass, pseudoClassState);
                            }
                        }
                    }

                }
            };
            if (GlistenSettings.isExperimentalPerformance()) {
                cell.setCache(true);
            }
            return cell;
        });

        // Copies an already set selection into the inner list before any listener exists.
        if (control.getSelectedItem() != null) {
            selectItem(control.getSelectedItem());
        }

        // Control-to-list direction of the selection sync.
        control.selectedItemProperty().addListener((obs, ov, nv) -> selectItem(nv));

        getChildren().add(listView);

        // Floating header
        floatingHeader = new Label();
        // A maximal preferred width lets the label fill the width layoutChildren gives it.
        floatingHeader.setPrefWidth(Double.MAX_VALUE);
        floatingHeader.getStyleClass().addAll("floating-header", "list-cell", "header-cell");
        // The floating header is built only when a headers function is set at construction.
        if (control.getHeadersFunction() != null) {
            if (getSkinnable().getHeaderCellFactory() != null) {
                floatingHeaderCell = getSkinnable().getHeaderCellFactory().call(control);
            } else {
                floatingHeaderCell = createDefaultCellImpl(true);
            }
            // Ignores -1, which resetIndices writes, so the label keeps its last content until a
            // real header index arrives.
            floatingHeaderIndex.addListener((obs, ov, nv) -> {
                if (nv.intValue() > -1) {
                    updateFloatingHeader(nv.intValue());
                }
            });
            floatingHeader.visibleProperty().bind(Bindings.and(control.floatingHeaderVisibleProperty(),
                floatingHeaderVisible));

            final PseudoClass snapped = PseudoClass.getPseudoClass("snapped");
            // The snapped pseudo class is on while the header is pushed up, meaning translateY is
            // negative.
            floatingHeader.translateYProperty().addListener((obs, ov, nv) ->
                floatingHeader.pseudoClassStateChanged(snapped, nv.doubleValue() < 0));

            final Rectangle clipHeader = new Rectangle();
            // Clip width is the list width minus scrollbar and horizontal padding; height is the
            // label height plus 10 pixels.
            clipHeader.widthProperty().bind(
                Bindings.createDoubleBinding(() -> listView.getWidth() -
                    scrollbarWidth.get() - listView.getPadding().getLeft() - listView.getPadding().getRight(),
                listView.widthProperty(), scrollbarWidth, listView.paddingProperty()));
            clipHeader.heightProperty().bind(floatingHeader.heightProperty().add(10));
            floatingHeader.setClip(clipHeader);
            // Push-up effect: when the top row is a header closer than the label height, the label
            // moves up by the gap. Example: label height 40, next header at layoutY 25 gives
            // translateY -15; at 40 or more it is 0.
            floatingHeader.translateYProperty().bind(Bindings.when(topCellHeader.
                and(topCellPosition.lessThan(floatingHeader.heightProperty())))
                .then(topCellPosition.subtract(floatingHeader.heightProperty()))
                .otherwise(0));
            getChildren().add(floatingHeader);
        }

        // Clips the control to its own bounds so the refresh indicator and floating header never
        // draw outside it.
        final Rectangle clip = new Rectangle();
        clip.widthProperty().bind(control.widthProperty());
        clip.heightProperty().bind(control.heightProperty());
        control.setClip(clip);

        listView.setOnMousePressed(e -> pressPoint = e.getScreenY());

        // A release or click more than TOLERANCE from the press is consumed so a drag does not
        // select. Example: press at 300, release at 306 moves 6 and counts as a click. pressPoint
        // is cleared on the click, which follows the release.
        listView.addEventFilter(MouseEvent.ANY, event -> {
            if (event.getEventType().equals(MouseEvent.MOUSE_RELEASED) || event.getEventType().equals(MouseEvent.MOUSE_CLICKED)) {
                if (pressPoint != -1 && Math.abs(event.getScreenY() - pressPoint) >= TOLERANCE) {
                    event.consume();
                    if (event.getEventType().equals(MouseEvent.MOUSE_CLICKED)) {
                        pressPoint = -1;
                    }
                } else {
                    pressPoint = -1;
                    // The filter runs before the ListView handles the event, so the selected index
                    // may still be -1 here.
                    int index = listView.getSelectionModel().getSelectedIndex();
                    if (index > -1) {
                        selectIndex(index);
                    } else if (!selectionAwaited) {
                        // No index is selected yet, so one listener at a time waits for
                        // the first valid selection, syncs it once and removes itself.
                        selectionAwaited = true;
                        listView.getSelectionModel().selectedIndexProperty().addListener(new InvalidationListener() {
                            @Override
                            public void invalidated(Observable o) {
                                int index = listView.getSelectionModel().getSelectedIndex();
                                if (index > -1) {
                                    selectionAwaited = false;
                                    selectIndex(index);
                                    listView.getSelectionModel().selectedIndexProperty().removeListener(this);
                                }
                            }
                        });
                    }
                }
            }
        });

        // Dropping a stale RECREATE key before listening means a key set before this skin existed
        // never fires.
        final ObservableMap properties = control.getProperties();
        properties.remove(RECREATE);
        properties.addListener(propertiesMapListener);
    }

    /**
     * The index counts rows of the headers list, header rows included.
     */
    public void scrollTo(int index) {
        listView.scrollTo(index);
    }

    // Returns a boolean indicating if the two passed styles are the same.
    private static boolean sameStyles(List<String> s1, List<String> s2) {
        // Order is ignored: equal sizes plus containsAll; a null list on either side counts as
        // different.
        return s1 != null && s2 != null && s1.size() == s2.size() && s1.containsAll(s2);
    }

    /**
     * The list fills the area; the floating header sits inside the list's padding, left of the
     * scrollbar, top aligned; the indicator is only centered horizontally, its y is set by the
     * pull code.
     */
    @Override protected void layoutChildren(final double x, final double y,
                                            final double w, final double h) {
        layoutInArea(listView, x, y, w, h, -1, HPos.CENTER, VPos.CENTER);
        layoutInArea(floatingHeader, x + listView.getPadding().getLeft(),
                                     y + listView.getPadding().getTop(),
                                     w - scrollbarWidth.get() - listView.getPadding().getRight() - listView.getPadding().getLeft(),
                                     h, -1, HPos.CENTER, VPos.TOP);
        if (refreshIndicator != null) {
            refreshIndicator.setLayoutX(snapPosition(w / 2));
        }
    }

    /**
     * Any change in the headers list resets the floating header state and rebinds the list.
     */
    private final ListChangeListener<T> listChangeListener = (final ListChangeListener.Change<? extends T> c) -> {
        resetIndices();
        updateHeadersList();
    };

    /**
     * Runs once, after the flow exists. Changes to items, headers function or either comparator
     * rebuild the headers list; factory changes rebuild the cells.
     */
    private void installListeners() {
        headersList.addListener(listChangeListener);

        charmListView.itemsProperty().addListener((obs, ov, nv) -> {
            resetIndices();
            updateHeadersList();
        });

        charmListView.headersFunctionProperty().addListener((obs, ov, nv) -> {
            resetIndices();
            updateHeadersList();
        });

        charmListView.comparatorProperty().addListener((obs, ov, nv) -> {
            resetIndices();
            updateHeadersList();
        });

        charmListView.headersComparatorProperty().addListener((obs, ov, nv) -> {
            resetIndices();
            updateHeadersList();
        });
        charmListView.cellFactoryProperty().addListener((obs, ov, nv) -> {
            ReflectionUtils.recreateCells(flow);
            charmListView.requestLayout();
        });

        charmListView.cellHeaderFactoryProperty().addListener((obs, ov, nv) -> {
            ReflectionUtils.recreateCells(flow);
            // Replaces the floating header delegate, then redraws the label from the current
            // floating index.
            floatingHeaderCell = nv != null ? nv.call(charmListView) : createDefaultCellImpl(true);
            charmListView.requestLayout();
            updateFloatingHeader(floatingHeaderIndex.get());
        });

        charmListView.placeholderProperty().addListener((obs, ov, nv) -> listView.setPlaceholder(nv));
    }

    /**
     * Scroll and touch filters are on the flow only while onPullToRefresh is non-null, both at
     * setup and on later null transitions. The refreshIndicatorVisible property drives the
     * refreshing indicator.
     */
    private void setupPullToRefresh() {
        flowEventDispatcher = flow.getEventDispatcher();
        pullToRefreshTouchPressed = new PullToRefreshTouchPressed();
        pullToRefreshTouchReleased = new PullToRefreshTouchReleased();
        touchPressedOnTop = false;
        CharmListView<T, K> control = getSkinnable();
        control.onPullToRefreshProperty().addListener((obs, ov, nv) -> {
            if (ov == null && nv != null) {
                flow.addEventFilter(ScrollEvent.SCROLL, scrollListener);
                flow.addEventFilter(TouchEvent.TOUCH_RELEASED, pullToRefreshTouchReleased);
                flow.addEventFilter(TouchEvent.TOUCH_PRESSED, pullToRefreshTouchPressed);
            } else if (ov != null && nv == null){
                flow.removeEventFilter(ScrollEvent.SCROLL, scrollListener);
                flow.removeEventFilter(TouchEvent.TOUCH_RELEASED, pullToRefreshTouchReleased);
                flow.removeEventFilter(TouchEvent.TOUCH_PRESSED, pullToRefreshTouchPressed);
            }
        });
        if (control.getOnPullToRefresh() != null) {
            flow.addEventFilter(ScrollEvent.SCROLL, scrollListener);
            flow.addEventFilter(TouchEvent.TOUCH_RELEASED, pullToRefreshTouchReleased);
            flow.addEventFilter(TouchEvent.TOUCH_PRESSED, pullToRefreshTouchPressed);
        }
        control.refreshIndicatorVisibleProperty().addListener((c, o, n) -> {
            if (n) {
                showRefreshIndicatorRefreshing();
            } else {
                // Hiding the refresh removes the indicator and resets the pull, so the next pull
                // starts from 0.
                getChildren().remove(refreshIndicator);
                refreshIndicator = null;
                pullPosition = 0;
            }
        });
        if (control.isRefreshIndicatorVisible()) {
            showRefreshIndicatorRefreshing();
        }
    }

    /**
     * Reuses or creates the indicator and parks it at START_REFRESH_POSITION in REFRESHING mode.
     */
    private void showRefreshIndicatorRefreshing() {
        if (refreshIndicator == null) {
            refreshIndicator = new RefreshIndicator();
            getChildren().add(refreshIndicator);
        }
        pullPosition = START_REFRESH_POSITION;
        refreshIndicator.setMode(RefreshIndicator.Mode.REFRESHING);
        refreshIndicator.setLayoutY(pullPosition);
        getSkinnable().requestLayout();
    }

    private boolean isPullToRefreshEnabled() {
        return getSkinnable().getOnPullToRefresh() != null;
    }

    /**
     * Sets topCellIndex to -1 so the next enableFloatingHeader call recomputes everything instead
     * of keeping the cached top cell.
     */
    private void resetIndices() {
        floatingHeaderVisible.set(false);
        floatingHeaderIndex.set(-1);
        topCellHeader.set(false);
        topCellIndex.set(-1);
        floatingHeaderIndex.set(-1);
    }

    /**
     * The control may hand back a new list, so the listener moves from the old list to the current
     * one, and the items, headers index and selection are reset against it.
     */
    private void updateHeadersList() {
        if (headersList != null) {
            headersList.removeListener(listChangeListener);
        }
        headersList = (HeadersList<T, K>) charmListView.getHeadersList();
        headersIndex = headersList.getHeadersIndex();
        listView.setItems(headersList);
        // The new items keep the selection by the first equal row, which may be a header copy.
        selectItem(charmListView.getSelectedItem());
        charmListView.requestLayout();

        // Recomputes the floating header for the rebuilt rows.
        floatingHeaderVisible.set(enableFloatingHeader());
        headersList.addListener(listChangeListener);
    }

    /**
     * Caches the first visible cell's index and, only when it changes, rebinds topCellPosition and
     * picks the nearest header at or before it. If the top cell is itself a header, the search
     * starts one row earlier. Example: headers at 0 and 5; top row 3 floats header 0; top row 5
     * still floats 0 while row 5 pushes it up; top row 6 floats 5.
     */
    private boolean enableFloatingHeader() {
        final ListCell<T> cell = ReflectionUtils.getCellWithinViewPort("getFirstVisibleCellWithinViewport", flow);
        if (cell != null) {
            if (topCellIndex.get() != cell.getIndex()) {
                topCellHeader.set(headersIndex.get(cell.getIndex()));
                if (topCellPosition.isBound()) {
                    topCellPosition.unbind();
                }
                topCellPosition.bind(Bindings.when(topCellHeader).then(cell.layoutYProperty()).otherwise(0));
                final int index = headersIndex.previousSetBit(cell.getIndex() - (topCellHeader.getValue() ? 1 : 0));
                if (index > -1) {
                    floatingHeaderIndex.set(index);
                }
                topCellIndex.set(cell.getIndex());
            }
            // At row 0 the first header is already in place, so the floating label is shown only
            // below it.
            return topCellIndex.get() > 0;
        }

        return false;
    }

    /**
     * Renders the header row into the off-scene delegate and copies its text, graphic and gap onto
     * the label; with -1 only the copy runs.
     */
    private void updateFloatingHeader(int index) {
        if (index > -1) {
            floatingHeaderCell.updateItem(headersList.get(index), false);
        }
        floatingHeader.setGraphic(floatingHeaderCell.getGraphic());
        floatingHeader.setText(floatingHeaderCell.getText());
        floatingHeader.setGraphicTextGap(floatingHeaderCell.getGraphicTextGap());
    }

    /**
     * Fallback renderer: Node items become the graphic; other headers use the control's
     * toString(item), regular rows item.toString(), and a null item in a filled row shows an empty
     * string.
     */
    private CharmListCell<T> createDefaultCellImpl(boolean isHeader) {
        return new CharmListCell<T>() {
            @Override public void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else if (item instanceof Node) {
                    setText(null);
                    setGraphic((Node) item);
                } else {
                    setText(item == null ? "" : isHeader ? getSkinnable().toString(item) : item.toString());
                    setGraphic(null);
                }
            }
        };
    }

    private PropertiesMapListener propertiesMapListener = new PropertiesMapListener();

    /**
     * Reacts only to additions; its own removal of RECREATE produces a removal change and returns
     * early.
     */
    private class PropertiesMapListener implements MapChangeListener<Object, Object> {

        @Override
        public void onChanged(Change<? extends Object, ? extends Object> c) {
            if (!c.wasAdded()) {
                return;
            }
            if (RECREATE.equals(c.getKey())) {
                listView.refresh();
                charmListView.requestLayout();
                charmListView.getProperties().remove(CharmListViewSkin.RECREATE);
            }
        }
    }

    /**
     * A touch starts a pull only when a handler is set, no refresh is running and the flow is
     * scrolled to the top, position 0.
     */
    private class PullToRefreshTouchPressed implements EventHandler<TouchEvent> {
        @Override
        public void handle(TouchEvent event) {
            if (isPullToRefreshEnabled()) {
                if (!getSkinnable().isRefreshIndicatorVisible()) {
                    if (flow.getPosition() == 0) {
                        startPullToRefresh();
                    }
                }
            }
        }
    }

    /**
     * Ends the pull on release unless a refresh is already running.
     */
    private class PullToRefreshTouchReleased implements EventHandler<TouchEvent> {
        @Override
        public void handle(TouchEvent event) {
            if (isPullToRefreshEnabled()) {
                if (!getSkinnable().isRefreshIndicatorVisible()) {
                    stopPullToRefresh();
                }
            }
        }
    }

    /**
     * Resets the pull and routes the flow's events through the pull dispatcher until
     * stopPullToRefresh.
     */
    private void startPullToRefresh() {
        pullPosition = 0;
        touchPressedOnTop = true;
        flow.setEventDispatcher(pullToRefreshEventDispatcher);
    }

    /**
     * Drops the pulling indicator. If the pull reached 35, refresh visibility is set true first,
     * which shows the refreshing indicator, then the handler runs on a daemon thread and
     * visibility is set false on the FX thread after it returns. The original dispatcher is
     * restored in every case.
     */
    private void stopPullToRefresh() {
        getChildren().remove(refreshIndicator);
        refreshIndicator = null;
        touchPressedOnTop = false;
        if (pullPosition >= START_REFRESH_POSITION && isPullToRefreshEnabled()) {
            final Task task = new Task() {
                @Override
                protected Object call() throws Exception {
                    charmListView.getOnPullToRefresh().handle(new ActionEvent(listView, listView));
                    javafx.application.Platform.runLater(() -> charmListView.setRefreshIndicatorVisible(false));
                    return null;
                }
            };
            final Thread thread = new Thread(task);
            thread.setDaemon(true);
            charmListView.setRefreshIndicatorVisible(true);
            thread.start();
        }
        flow.setEventDispatcher(flowEventDispatcher);
    }

    /**
     * The first row equal to the item wins; if it is a header row, the row after it is selected.
     * Example: item equal to the header at row 5 selects row 6. A null item clears the selection;
     * no match leaves it unchanged.
     */
    private void selectItem(T item) {

        if (updatingItem) {
            return;
        }

        updatingItem = true;

        if (item != null) {

            for (int i = 0; i < listView.getItems().size(); i++) {
                if (item.equals(listView.getItems().get(i))) {

                    if (headersIndex.get(i)) {
                        listView.getSelectionModel().select(++i);
                    } else {
                        listView.getSelectionModel().select(i);
                    }
                    break;
                }
            }

        } else {
            listView.getSelectionModel().clearSelection();
        }

        updatingItem = false;
    }

    /**
     * Header rows are never copied to the control; the guard makes the resulting selectItem call
     * return at once.
     */
    private void selectIndex(int index) {

        if (! headersIndex.get(index)) {
            updatingItem = true;
            charmListView.setSelectedItem(listView.getSelectionModel().getSelectedItem());
            updatingItem = false;
        }
    }

}
