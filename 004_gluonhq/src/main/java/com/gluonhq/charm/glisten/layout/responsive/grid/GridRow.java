package com.gluonhq.charm.glisten.layout.responsive.grid;

import javafx.beans.DefaultProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.layout.Region;

/**
 * A grid row which contains columns.
 */
@DefaultProperty("spans")
public class GridRow extends Region {
    
    private static final int MAX_COLUMNS = 12;
    
    /**
     * Set by the owning GridSpan. It must be non-null before layout or pref-height queries, or
     * isStackSpansVertically throws.
     */
    GridSpan parentSpan;
    
    private final ObservableList<GridSpan> spans;
    
    /**
     * Written by computePrefHeight and read by layoutChildren, so layout relies on a preceding
     * pref-height pass for the same spans.
     */
    private int wrappedRowCount = 1;
    
    /**
     * Creates a GridRow with an empty list of {@link #getSpans() spans}.
     */
    public GridRow() {
        this((GridSpan[])null);
    }
    
    /**
     * Creates a GridRow with the given elements in its {@link #getSpans() spans} 
     * list.
     * 
     * @param elements the {@link com.gluonhq.charm.glisten.layout.responsive.grid.GridSpan GridSpans}
     *      to add to the list
     */
    public GridRow(GridSpan... elements) {
        getStyleClass().add("grid-row");
        
        spans = FXCollections.observableArrayList();
        // Every list change replaces all children and re-points each span's parentRow at this row,
        // keeping children and spans in the same order.
        spans.addListener((ListChangeListener<? super GridSpan>) c -> {
            getChildren().setAll(spans);
            for (GridSpan span : spans) {
                span.parentRow = this;
            }
        });
        
        if (elements != null) {
            spans.addAll(elements);
        }
    }
    
    /**
     * The spans contained within this grid row.
     * 
     * @return the spans contained within this grid row
     */
    public final ObservableList<GridSpan> getSpans() {
        return spans;
    }
    
    @Override protected void layoutChildren() {
        double w = getWidth() - (snappedLeftInset() + snappedRightInset());
        double h = getHeight() - (snappedTopInset() + snappedBottomInset());
        double x = snappedLeftInset();
        double y = snappedTopInset();
        
        double startX = x;
        double startY = y;
        
        if (isStackSpansVertically()) {
            // stack vertically if the parent is small
            
            // Loop through the grid children.
            final int max = spans.size();
            for (int i = 0; i < max; i++) {
                GridSpan span = spans.get(i);
                // Lay out the grid cell.
                double nodeHeight = span.prefHeight(w);
                span.resizeRelocate(x, startY, w, nodeHeight);
                startY += nodeHeight;
            }
        } else {
            
            // Example: w = 1200 gives 100 per column, so span 4 with offset 2 starts 200 right of
            // the previous span and is 400 wide.
            final double widthPerColumn = w / MAX_COLUMNS;
            // Every wrapped line gets the same height share.
            final double heightPerRow = h / wrappedRowCount;
            
            int spanCount = 0;
            
            // Loop through the grid children.
            final int max = spans.size();
            for (int i = 0; i < max; i++) {
                GridSpan spanNode = spans.get(i);
                
                final int span = spanNode.getSpan().getSpan();
                final int offset = spanNode.getOffset().getOffset();
                
                // A span that does not fit in the remaining columns starts a new line at the left
                // inset. Its offset is not applied there and the new line counts its columns.
                if (spanCount + span + offset > MAX_COLUMNS) {
                    // wrapping!
                    spanCount = span;
                    startX = x;
                    startY += heightPerRow;
                } else {
                    spanCount += span + offset;
                    startX += offset * widthPerColumn;
                }
                
                double nodeWidth = span * widthPerColumn;
                
                // Lay out the grid cell.
                spanNode.resizeRelocate(startX, startY, nodeWidth, heightPerRow);
                
                startX += nodeWidth;
            }
        }
    }
    
    @Override protected double computePrefHeight(double width) {
        final boolean stackSpansVertically = isStackSpansVertically();
        final double widthPerColumn = width / MAX_COLUMNS;
        double result = 0;
        
        int spanCount = 0;
        // Reset on every call because layoutChildren reuses this count.
        wrappedRowCount = 1;
        
        // Loop through the spans
        final int max = spans.size();
        for (int i = 0; i < max; i++) {
            GridSpan spanNode = spans.get(i);
            
            final int span = spanNode.getSpan().getSpan();
            final int offset = spanNode.getOffset().getOffset();
    
            // When stacked, each span gets the full width; otherwise its share is span * width /
            // 12.
            final double nodeWidth = stackSpansVertically ? width : span * widthPerColumn;
            final double nodeHeight = spanNode.prefHeight(nodeWidth);

            if (stackSpansVertically) {
                result += nodeHeight;
            } else {
                // Same wrapping rule as layoutChildren, so the line count matches the layout.
                if (spanCount + span + offset > MAX_COLUMNS) {
                    // wrapping!
                    spanCount = span;
                    wrappedRowCount++;
                    result = Math.max(result, nodeHeight);
                } else {
                    spanCount += span + offset;
                    result = Math.max(result, nodeHeight);
                }
            }
        }
        // result is the max height multiplied by the number of rows
        return (result * wrappedRowCount + snappedTopInset() + snappedBottomInset());
    }
    
    @Override protected double computeMaxHeight(double width) {
        // Max height equals pref height, so a parent cannot stretch the row beyond its content.
        return computePrefHeight(width);
    }
    
    // --- stacking spans vertically
    boolean isStackSpansVertically() {
        // The stacking decision is passed up through parent spans to the top of the tree.
        if (parentSpan != null) {
            return parentSpan.isStackSpansVertically();
        } else {
            throw new IllegalStateException("parentSpan should never be null");
        }
    }
}
