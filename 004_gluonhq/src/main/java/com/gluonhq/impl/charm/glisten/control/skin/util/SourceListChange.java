/*
 * Wraps a list change so it can be reported against another list, the one passed to the
 * constructor. The cursor, ranges, removed items and update flag are all read from the wrapped
 * change. The permutation is copied into an array for the current sub-change on first request and
 * cleared by next().
 */
package com.gluonhq.impl.charm.glisten.control.skin.util;

import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class SourceListChange<T> extends ListChangeListener.Change<T> {

    private final ListChangeListener.Change<? extends T> change;
    private int[] permutation;

    public SourceListChange(ObservableList<T> list, ListChangeListener.Change<? extends T> change) {
        super(list);
        this.change = change;
    }

    @Override
    public boolean next() {
        permutation = null;
        return change.next();
    }

    @Override
    public void reset() {
        change.reset();
    }

    @Override
    public int getTo() {
        return change.getTo();
    }

    @Override
    public List<T> getRemoved() {
        return (List<T>) change.getRemoved();
    }

    @Override
    public int getFrom() {
        return change.getFrom();
    }

    @Override
    public boolean wasUpdated() {
        return change.wasUpdated();
    }

    @Override
    protected int[] getPermutation() {
        // An empty array means no permutation, which the base Change reads as not permutated.
        if (permutation == null) {
            if (change.wasPermutated()) {
                final int from = getFrom();
                final int diff = getTo() - from;
                permutation = new int[diff];
                // Entry k holds the new position of the element at from + k, as the wrapped change
                // maps it.
                for (int index = 0; index < diff; ++index) {
                    permutation[index] = change.getPermutation(from + index);
                }
            } else {
                permutation = new int[0];
            }
        }
        return permutation;
    }

    @Override
    public String toString() {
        return change.toString();
    }
}
