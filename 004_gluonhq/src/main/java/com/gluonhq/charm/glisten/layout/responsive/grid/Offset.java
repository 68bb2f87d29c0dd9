package com.gluonhq.charm.glisten.layout.responsive.grid;

/**
 * An enum used for controlling the offset of a grid span.
 */
public enum Offset {
    
    /**
     * Offset 0 columns.
     */
    OFFSET_0(0),
    
    /**
     * Offset 1 column.
     */
    OFFSET_1(1),
    
    /**
     * Offset 2 columns.
     */
    OFFSET_2(2),
    
    /**
     * Offset 3 columns.
     */
    OFFSET_3(3),
    
    /**
     * Offset 4 columns.
     */
    OFFSET_4(4),
    
    /**
     * Offset 5 columns.
     */
    OFFSET_5(5),

    /**
     * Offset 6 columns.
     */
    OFFSET_6(6),

    /**
     * Offset 7 columns.
     */
    OFFSET_7(7),

    /**
     * Offset 8 columns.
     */
    OFFSET_8(8),

    /**
     * Offset 9 columns.
     */
    OFFSET_9(9),

    /**
     * Offset 10 columns.
     */
    OFFSET_10(10),

    /**
     * Offset 11 columns.
     */
    OFFSET_11(11);
    
    // --- offset
    private final int offset;
    
    /**
     * Values run from 0 to 11. An offset plus span greater than the 12 free columns makes the span
     * wrap to a new line.
     */
    private Offset(int offset) {
        this.offset = offset;
    }
    
    /**
     * Returns the number of columns to offset.
     *
     * @return the number of columns to offset
     */
    public final int getOffset() {
        // GridRow adds this to the span width when counting used columns.
        return offset;
    }
}
