package com.gluonhq.charm.glisten.layout.responsive.grid;

import javafx.beans.DefaultProperty;
import javafx.collections.ObservableList;
import javafx.scene.layout.Region;

/**
 * Grid systems are used for creating layouts through a series of rows and
 * columns that house your content.
 */
@DefaultProperty("rows")
public class GridLayout extends Region {

    /**
     * {@value}px
     */
    final static int MIN_WIDTH_BEFORE_STACKING = 767;
    
    /**
     * The root span has no parent row, so its own width decides whether every nested row stacks
     * its spans vertically.
     */
    private GridSpan root;
    
    /**
     * Creates a GridLayout with an empty list of {@link #getRows() rows}.
     */
    public GridLayout() {
        // The cast selects the varargs constructor with a null array, which leaves the rows list
        // empty.
        this((GridRow[])null);
    }
    
    /**
     * Creates a GridLayout with the given elements in its {@link #getRows() rows} list.
     * 
     * @param rows the {@link com.gluonhq.charm.glisten.layout.responsive.grid.GridRow GridRows} to add to the list
     */
    public GridLayout(GridRow... rows) {
        getStyleClass().add("grid-layout");
        
        // SPAN_12 makes the root cover all twelve columns; its parentSpan links are set by its
        // nested-rows listener.
        root = new GridSpan(Span.SPAN_12);
        getChildren().add(root);
        
        if (rows != null) {
            root.getNestedRows().addAll(rows);
        }
    }
    
    /**
     * The rows contained within this grid layout.
     * 
     * @return the rows contained within this grid layout
     */
    public final ObservableList<GridRow> getRows() {
        return root.getNestedRows();
    }
    
    @Override protected void layoutChildren() {
        // The root fills the layout's area inside the insets.
        double w = getWidth() - (snappedLeftInset() + snappedRightInset());
        double h = getHeight() - (snappedTopInset() + snappedBottomInset());
        double x = snappedLeftInset();
        double y = snappedTopInset();
        root.resizeRelocate(x, y, w, h);
    }
}
