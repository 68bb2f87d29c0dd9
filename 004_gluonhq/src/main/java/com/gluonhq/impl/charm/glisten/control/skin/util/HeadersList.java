/*
 * Presents a sorted source list with extra header rows: when a key function is set, the first item
 * of each distinct key appears twice in a row, and the first of the pair is flagged in a BitSet as
 * the header. The rows live in an array of Element records (item plus slot) that is rebuilt from
 * the source on each function change and on each non-update source change. After each rebuild,
 * findHeaders inserts the duplicates and recomputes the flags. Index mapping between source and
 * view is derived from that BitSet, and source changes are re-fired in view indices.
 */
package com.gluonhq.impl.charm.glisten.control.skin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.SortedList;
import javafx.collections.transformation.TransformationList;

public class HeadersList<E, K extends Comparable> extends TransformationList<E, E> {
    /**
     * Number of rows, headers included; only the first size slots of sorted are in use.
     */
    private int size;
    /**
     * Capacity is kept at twice the item count plus one: there is at most one header per item, and
     * the spare slot stays null so the header scan can read sorted[i + 1] at the last row.
     */
    private Element<E>[] sorted;
    private ElementFunction<E, K> elementFunction;
    /**
     * Bit i is set when row i is a header; a new BitSet is assigned on each rebuild.
     */
    private BitSet headersIndex = new BitSet();
    private ObjectProperty<Function<? super E, K>> function;

    public HeadersList(SortedList<? extends E> source) {
        this(source, null);
    }

    public HeadersList(SortedList<? extends E> source, Function<? super E, K> function) {
        super(source);
        sorted = new Element[source.size() * 2 + 1];
        size = source.size();
        for (int i = 0; i < size; i++) {
            sorted[i] = new Element<>(source.get(i), i);
        }
        headersIndex = new BitSet(size);
        // Setting the function runs the property's invalidated handler, which builds the headers
        // and fires a full replace.
        if (function != null) {
            setFunction(function);
        }
    }

    /**
     * Created lazily; getFunction reads the value without creating the property.
     */
    final public ObjectProperty<Function<? super E, K>> functionProperty() {
        if (function == null) {
            function = new ObjectPropertyBase<Function<? super E, K>>() {
                @Override
                protected void invalidated() {
                    Function<? super E, K> current = get();
                    // Each change of function rebuilds the rows from the source and recomputes the
                    // headers, so headers are added here and not in the constructor directly.
                    elementFunction = current != null ? new ElementFunction<>(current) : null;
                    // Snapshot taken before the rebuild so the replace change can report the
                    // removed rows, headers included.
                    final List<E> old = new ArrayList<>(HeadersList.this);
                    size = getSource().size();
                    sorted = new Element[size * 2 + 1];
                    for (int i = 0; i < size; i++) {
                        sorted[i] = new Element<>(getSource().get(i), i);
                    }
                    headersIndex = new BitSet(size);
                    findHeaders();
                    beginChange();
                    // Every row is reported replaced rather than computing a minimal diff.
                    nextReplace(0, size, old);
                    endChange();
                }

                @Override
                public Object getBean() {
                    return HeadersList.this;
                }

                @Override
                public String getName() {
                    return "function";
                }
            };
        }
        return function;
    }

    final public Function<? super E, K> getFunction() {
        return function == null ? null : function.get();
    }

    final public void setFunction(Function<? super E, K> function) {
        functionProperty().set(function);
    }

    @Override
    protected void sourceChanged(ListChangeListener.Change<? extends E> c) {
        final Element<E>[] old = sorted;
        final BitSet oldHeaders = headersIndex;
        final int oldSize = size;
        beginChange();
        while (c.next()) {
            // Updates leave the array as is; any permutation, add or remove rebuilds it from the
            // source and inserts the headers again.
            if (c.wasUpdated()) {
                continue;
            }
            // Each pass rebuilds from the whole source, so with several sub-changes only the last
            // pass decides the result.
            size = getSource().size();
            sorted = new Element[size * 2 + 1];
            for (int i = 0; i < size; i++) {
                sorted[i] = new Element<>(getSource().get(i), i);
            }
            findHeaders();
        }
        // The change is reported in this list's indices: the rows between the unchanged first and
        // last rows are replaced, then the updated items' rows are updated.
        int from = 0, oldTo = oldSize, to = size;
        // Example: old rows [A*, A, C*, C] and new rows [A*, A, B*, B, C*, C], with a star marking
        // a header, stop the prefix at 2 and the suffix at old 2 and new 4, giving nextReplace(2,
        // 4, []) as an addition of B's two rows. Items are compared by identity.
        while (from < oldTo && from < to && old[from].item == sorted[from].item && oldHeaders.get(from) == headersIndex.get(from)) {
            from++;
        }
        while (oldTo > from && to > from && old[oldTo - 1].item == sorted[to - 1].item
                && oldHeaders.get(oldTo - 1) == headersIndex.get(to - 1)) {
            oldTo--;
            to--;
        }
        if (from < oldTo || from < to) {
            nextReplace(from, to, Arrays.stream(old, from, oldTo).map(elem -> elem.item).collect(Collectors.toList()));
        }
        c.reset();
        while (c.next()) {
            if (c.wasUpdated()) {
                for (int i = c.getFrom(); i < c.getTo(); i++) {
                    // Update positions are source indices; getViewIndex maps each one to its item
                    // row, not its header row.
                    nextUpdate(getViewIndex(i));
                }
            }
        }
        endChange();
    }

    /**
     * Subtracts the headers before the row: in rows [A*, A, B, C*, C], row 4 maps to 4 - 2 = 2,
     * and header row 3 also maps to 3 - 1 = 2.
     */
    @Override
    public int getSourceIndex(int index) {
        // A header row maps to the item it is a copy of.
        return index - headersIndex.get(0, index).cardinality();
    }

    /**
     * Returns the position of the index-th clear bit, stepping past headers: in the same rows,
     * source index 2 skips bits 0 and 3 and lands on row 4.
     */
    @Override
    public int getViewIndex(int index) {
        int view = headersIndex.nextClearBit(0);
        for (int i = 0; i < index; i++) {
            view = headersIndex.nextClearBit(view + 1);
        }
        return view;
    }

    @Override
    public E get(int index) {
        // Only the upper bound is checked; a negative index fails on the array access.
        if (index >= size) {
            throw new IndexOutOfBoundsException();
        }
        return sorted[index].item;
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * Returns the live set, which is replaced on each rebuild, so a held reference goes stale
     * after the next change.
     */
    public BitSet getHeadersIndex() {
        return headersIndex;
    }

    /**
     * Grows to twice the requested size plus one and copies only the rows in use.
     */
    private void ensureSize(final int size) {
        if (sorted.length < size) {
            final HeadersList.Element<E>[] replacement = new HeadersList.Element[size * 2 + 1];
            System.arraycopy(sorted, 0, replacement, 0, this.size);
            sorted = replacement;
        }
    }

    /**
     * Keeps each Element's index in step with its slot when rows are shifted by an insertion.
     */
    private void updateIndices(final int from, final int difference) {
        for (int i = 0; i < size; i++) {
            if (sorted[i].index >= from) {
                sorted[i].index += difference;
            }
        }
    }


    private void findHeaders() {
        // Without a function nothing is inserted and headersIndex is left as it was.
        if (elementFunction == null) {
            return;
        }
        SortedSet<K> headerSet = new TreeSet<>();

        // Null slots past size give a null key and are ignored.
        for (Element<E> elem : sorted) {
            K k = elementFunction.apply(elem);
            if (k != null) {
                headerSet.add(k);
            }
        }

        // For each key, a copy of the first matching element is inserted in front of it as its header
        while (headerSet.size() > 0) {
            // Keys are handled from the greatest down, each one once.
            final K header = headerSet.last();
            for (final HeadersList.Element<E> elem : sorted) {
                if (elem == null) {
                    continue;
                }
                if (elementFunction.apply(elem) == null) {
                    continue;
                }
                if (elementFunction.apply(elem).equals(header)) {
                    ensureSize(size + 1);
                    // After this shift elem.index points one past elem, so the copy lands right
                    // after it and the line after the insertion restores elem's own index; for
                    // example elem at slot 3 becomes row 3 (the header) and row 4 (the copy).
                    updateIndices(elem.index, 1);
                    System.arraycopy(sorted, elem.index, sorted, elem.index + 1, size - elem.index);
                    ++size;
                    sorted[elem.index] = new Element<>(elem.item, elem.index);
                    sorted[elem.index - 1].index -= 1;
                    break;
                }
            }
            headerSet.remove(header);
        }
        headersIndex = new BitSet(size);
        for (int i = 0; i < size; i++) {
            // A row is flagged when the next row holds an equal item, which marks the first of
            // each duplicated pair.
            headersIndex.set(i, sorted[i + 1] != null && sorted[i].item.equals(sorted[i + 1].item));
        }

    }

    /**
     * A row: the item and its current slot in sorted.
     */
    private static class Element<E> {
        private E item;
        private int index;

        public Element(E item, int index) {
            this.item = item;
            this.index = index;
        }
    }

    /**
     * Applies the key function to a row's item; null rows and null items get a null key, so they
     * never get a header.
     */
    private static class ElementFunction<E, K> implements Function<Element<E>, K> {
        private final Function<? super E, K > function;
        public ElementFunction(final Function<? super E, K> function) {
            this.function = function;
        }

        @Override
        public K apply(Element<E> elem) {
            if (function != null && elem != null && elem.item != null) {
                return function.apply(elem.item);
            }
            return null;
        }
    }
}
