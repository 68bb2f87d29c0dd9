package com.gluonhq.charm.glisten.layout.responsive.grid;

import javafx.beans.DefaultProperty;
import javafx.beans.NamedArg;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * A grid cell which contains content.
 */
@DefaultProperty("content")
public class GridSpan extends Region {
    
    /**
     * Set by the GridRow listener. It stays null only for a span outside any row, such as the
     * GridLayout root.
     */
    GridRow parentRow;
    
    private final Span span;
    private final Offset offset;
    
    /**
     * The spanRow is always a child, placed between the content and the nested rows.
     */
    private final GridRow spanRow;
    private final ObservableList<GridRow> nestedRows;
    
    /**
     * Creates a GridSpan with the given {@link #getSpan() span} of columns.
     * 
     * @param span the number of columns to span
     */
    public GridSpan(@NamedArg("span") Span span) {
        this(span, null);
    }
    
    /**
     * Creates a GridSpan with the given {@link #getSpan() span} of columns
     * and content node.
     * 
     * @param span the number of columns to span
     * @param content the content contained within this cell
     */
    public GridSpan(@NamedArg("span") Span span, Node content) {
        this(span, Offset.OFFSET_0, content);
    }
    
    /**
     * Creates a GridSpan with the given {@link #getSpan() span} of columns
     * and content node.
     * 
     * @param span the number of columns to span
     * @param offset the offset
     * @param content the content contained within this cell
     */
    public GridSpan(@NamedArg("span") Span span, @NamedArg("offset") Offset offset, 
            @NamedArg("content") Node content) {
        this(span, offset, content, (GridSpan[])null);
    }
    
    /**
     * Creates a GridSpan with the given {@link #getSpan() span} of columns
     * and content node and a set of child spans.
     * 
     * @param span the number of columns to span
     * @param offset the number of columns to offset
     * @param content the content contained within this cell
     * @param elements the child spans
     */
    public GridSpan(@NamedArg("span") Span span, @NamedArg("offset") Offset offset, Node content, GridSpan... elements) {
        getStyleClass().add("grid-span");
        
        // A null span becomes SPAN_1 and a null offset becomes OFFSET_0, so layout code can call
        // getSpan() and getOffset() without null checks.
        this.span = span == null ? Span.SPAN_1 : span;
        this.offset = offset == null ? Offset.OFFSET_0 : offset;
        
        nestedRows = FXCollections.observableArrayList();
        // Any change to nestedRows rebuilds the child list and resets each row's parentSpan.
        nestedRows.addListener((ListChangeListener<? super GridRow>) c -> updateChildren());
        
        // the spanRow is like a frame, with the content on top and the nestedRows underneath
        spanRow = new GridRow(elements);
        // This must be set before any layout pass, because the row's stacking query throws while
        // parentSpan is null.
        spanRow.parentSpan = this;
        
        setContent(content);
        // setContent(null) on a property that is already null fires no invalidation, so the
        // children are built explicitly here.
        updateChildren();
    }
    
    private final ObjectProperty<Node> contentProperty = new SimpleObjectProperty<Node>(this, "content") {
        // Replacing the content rebuilds the whole child list to keep the order content, spanRow,
        // nested rows.
        @Override protected void invalidated() {
            updateChildren();
        }
    };
    /**
     * The content contained within this span.
     * 
     * @return the content contained within this span
     */
    public final ObjectProperty<Node> contentProperty() {
        return contentProperty;
    }
    
    public final Node getContent() {
        return contentProperty.get();
    }
    
    /**
     * Sets the content contained within this span.
     * 
     * @param value the content contained within this span
     */
    public final void setContent(Node value) {
        contentProperty.set(value);
    }
    
    /**
     * The span width, in columns.
     */
    public final Span getSpan() {
        return span;
    }
    
    /**
     * The span offset, in columns.
     */
    public final Offset getOffset() {
        return offset;
    }
    
    /**
     * The child spans.
     * 
     * @return the child spans
     */
    public final ObservableList<GridSpan> getSpans() {
        return spanRow.getSpans();
    }
    
    /**
     * The child grid rows.
     * 
     * @return the child grid rows.
     */
    public final ObservableList<GridRow> getNestedRows() {
        return nestedRows;
    }
    
    @Override protected void layoutChildren() {
        double w = getWidth() - (snappedLeftInset() + snappedRightInset());
        double h = getHeight() - (snappedTopInset() + snappedBottomInset());
        double x = snappedLeftInset();
        double y = snappedTopInset();
        
        double startY = y;
        Node content = getContent();
        if (content != null) {
            // The content gets at least its minimum height even when its pref height is smaller.
            double contentPrefHeight = Math.max(content.minHeight(w), content.prefHeight(w));
            content.resizeRelocate(x, startY, w, contentPrefHeight);
            startY += contentPrefHeight;
        }

        // the spanRow is like a frame, so it should always be the full width
        double spansPrefHeight = spanRow.prefHeight(w);
        spanRow.resizeRelocate(x, startY, w, spansPrefHeight);
        startY += spansPrefHeight;
        
        // Loop through the grid children.
        final int max = nestedRows.size();
        for (int i = 0; i < max; i++) {
            GridRow nestedRow = nestedRows.get(i);

            // Lay out the grid cell.
            double rowPrefHeight = nestedRow.prefHeight(w);
            nestedRow.resizeRelocate(x, startY, w, rowPrefHeight);
            startY += rowPrefHeight;
        }
    }

    @Override protected double computePrefHeight(double width) {
        // The width here includes insets, unlike in layoutChildren, so the insets are removed
        // first to match the widths used during layout.
        double w = width - (snappedLeftInset() + snappedRightInset());
        
        Node content = getContent();
        double contentPrefHeight = content == null ? 0 : Math.max(content.minHeight(w), content.prefHeight(w));
        // This calls computePrefHeight directly instead of prefHeight, so it also refreshes the
        // spanRow's wrappedRowCount.
        double spansPrefHeight = spanRow.computePrefHeight(w);
        
        double rowsPrefHeight = 0;
        
        // Sum the heights of the nested rows
        final int max = nestedRows.size();
        for (int i = 0; i < max; i++) {
            GridRow nestedRow = nestedRows.get(i);

            rowsPrefHeight += nestedRow.prefHeight(w);
        }
        
        // The total is the vertical stack of content, child spans and nested rows, plus insets.
        return contentPrefHeight + spansPrefHeight + rowsPrefHeight + snappedTopInset() + snappedBottomInset();
    }
    
    @Override protected double computeMaxHeight(double width) {
        // Max height is pinned to pref height, as in GridRow.
        return computePrefHeight(width);
    }
    
    private void updateChildren() {
        // The list is cleared and rebuilt, so the child order is always content (if any), spanRow,
        // then nested rows.
        getChildren().clear();
        if (getContent() != null) {
            getChildren().addAll(getContent());
        }
        getChildren().add(spanRow);
        getChildren().addAll(nestedRows);
        for (GridRow gridRow : nestedRows) {
            gridRow.parentSpan = this;
        }
    }
    
    // --- stacking spans vertically
    boolean isStackSpansVertically() {
        // Only a span without a parent row measures its own width. Example: 800 wide with no
        // insets lays spans out in columns; 700 stacks them.
        if (parentRow == null) {
            // If small width
            final double w = getWidth() - (snappedLeftInset() + snappedRightInset());
            return w < GridLayout.MIN_WIDTH_BEFORE_STACKING;
        } else {
            return parentRow.isStackSpansVertically();
        }
    }
}
