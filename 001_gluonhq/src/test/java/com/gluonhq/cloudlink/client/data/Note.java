/*
 * Model used by the data tests. author is a plain field set only by the constructor. text and
 * votes are JavaFX properties that start at null and 0 and are handed out as the live property
 * objects.
 */
package com.gluonhq.cloudlink.client.data;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A model class with a plain field and JavaFX property fields.
 */
public class Note {

    private String author;
    private final StringProperty text = new SimpleStringProperty();
    private final IntegerProperty votes = new SimpleIntegerProperty();

    /**
     * No-argument constructor for code that creates a Note without values.
     */
    public Note() {
    }

    public Note(String author, String text) {
        this.author = author;
        this.text.set(text);
    }

    public String getAuthor() {
        return author;
    }

    public StringProperty textProperty() {
        return text;
    }

    public IntegerProperty votesProperty() {
        return votes;
    }

    @Override
    public String toString() {
        // For example, new Note("ann", "a") prints as "ann: a (0)".
        return author + ": " + text.get() + " (" + votes.get() + ")";
    }
}
