/*
 * Draws a chip as a row of an optional avatar image, a text label and an optional delete cross.
 * Listeners on the control's graphic and deletable properties add or remove the avatar and cross
 * nodes. The layout and size methods check the same two flags to decide which parts count. Min and
 * max sizes equal the preferred size, so the chip keeps its content size.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.Avatar;
import com.gluonhq.charm.glisten.control.Chip;

import java.util.List;

import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.StackPane;

public class ChipSkin extends SkinBase<Chip> {

    /**
     * The cross sits in this container. The container is the node that gets added, removed and
     * positioned, and the cross is only resized.
     */
    private final StackPane crossContainer;
    private final Label cross;
    private final Label label;
    /**
     * Always created but only added to the children while the control has a graphic.
     */
    private Avatar avatar;

    public ChipSkin(final Chip control) {
        super(control);
        cross = new Label();
        label = new Label();
        crossContainer = new StackPane();
        avatar = new Avatar();

        label.textProperty().bind(control.textProperty());
        crossContainer.getChildren().add(cross);
        // The order of the children here does not set positions; layoutChildren places each node
        // explicitly.
        if (control.getGraphic() != null) {
            avatar.setImage(control.getGraphic());
            getChildren().add(avatar);
        }
        getChildren().add(label);
        if (control.isDeletable()) {
            getChildren().add(crossContainer);
        }

        crossContainer.getStyleClass().add("cross-container");
        cross.getStyleClass().add("cross");

        // The delete action fires on mouse press, with the chip as the event source; with no
        // handler set, a press does nothing.
        cross.setOnMousePressed(event -> {
            EventHandler<ActionEvent> deleteAction = control.getOnDeleteAction();
            if (deleteAction != null) {
                deleteAction.handle(new ActionEvent(getSkinnable(), null));
            }
        });
        // A change listener runs only when the value actually changes, so true arrives only after
        // false and the container is not added a second time.
        control.deletableProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                getChildren().add(crossContainer);
            } else {
                getChildren().remove(crossContainer);
            }
        });
        // Swapping one image for another leaves the avatar already attached, hence the contains
        // check before adding.
        control.graphicProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                avatar.setImage(newValue);
                if (!getChildren().contains(avatar)) {
                    getChildren().add(avatar);
                }
            } else {
                getChildren().remove(avatar);
            }
        });
    }

    /**
     * Places the parts left to right, moving x by each part's preferred width. The avatar is
     * aligned to the top, while the label and cross are centred vertically. For example, contentY
     * 0, height 32 and a label 20 high give label y = 0 + 16 - 10 = 6.
     */
    @Override
    protected void layoutChildren(final double contentX, final double contentY, final double contentWidth, final double contentHeight) {
        Chip control = getSkinnable();
        double currPosX = contentX;
        if (control.getGraphic() != null) {
            avatar.setLayoutX(currPosX);
            avatar.setLayoutY(contentY);
            avatar.resize(snapSize(avatar.prefWidth(-1)), snapSize(avatar.prefHeight(-1)));
            currPosX += snapPosition(avatar.prefWidth(-1));
        }
        label.setLayoutX(currPosX);
        label.setLayoutY(snapPosition(contentY + (contentHeight / 2) - label.prefHeight(-1) / 2));
        label.resize(snapSize(label.prefWidth(-1)), snapSize(label.prefHeight(-1)));
        currPosX += snapPosition(label.prefWidth(-1));
        if (control.isDeletable()) {
            crossContainer.setLayoutX(currPosX);
            crossContainer.setLayoutY(snapPosition(contentY + (contentHeight / 2) - crossContainer.prefHeight(-1) / 2));
            cross.resize(snapSize(cross.prefWidth(-1)), snapSize(cross.prefHeight(-1)));
            crossContainer.resize(snapSize(crossContainer.prefWidth(-1)), snapSize(crossContainer.prefHeight(-1)));
        }
    }

    /**
     * Min size equals preferred size, so the chip does not shrink below its content.
     */
    @Override protected double computeMinWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    @Override protected double computeMinHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

    /**
     * Sums the horizontal insets and the widths of the visible parts. For example, insets 8 and 8,
     * avatar 32, label 60 and cross 24 give 132. Without a graphic the avatar width is left out.
     */
    @Override
    protected double computePrefWidth(final double height, final double topInset, final double rightInset, final double bottomInset, final double leftInset) {
        Chip control = getSkinnable();
        if (!control.isDeletable() && control.getGraphic() == null) {
            return leftInset + label.prefWidth(-1) + rightInset;
        } else if (control.isDeletable() && control.getGraphic() == null) {
            return leftInset + label.prefWidth(-1) + crossContainer.prefWidth(-1) + rightInset;
        } else {
            return leftInset + avatar.prefWidth(-1) + label.prefWidth(-1) + (control.isDeletable() ? crossContainer.prefWidth(-1) : 0) + rightInset;
        }
    }

    /**
     * Height is the tallest visible part plus the vertical insets; the label always counts.
     */
    @Override
    protected double computePrefHeight(final double width, final double topInset, final double rightInset, final double bottomInset, final double leftInset) {
        Chip control = getSkinnable();
        double maxHeight = label.prefHeight(-1);
        if (control.isDeletable() && control.getGraphic() == null) {
            maxHeight = Math.max(crossContainer.prefHeight(-1), maxHeight);
        } else if (control.getGraphic() != null) {
            maxHeight = Math.max(control.isDeletable() ? crossContainer.prefHeight(-1) : 0, maxHeight);
            maxHeight = Math.max(avatar.prefHeight(-1), maxHeight);
        }
        return topInset + maxHeight + bottomInset;
    }

    /**
     * Max equals preferred, so a parent layout cannot stretch the chip.
     */
    @Override protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefWidth(height, topInset, rightInset, bottomInset, leftInset);
    }

    @Override protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        return computePrefHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

    /**
     * {@inheritDoc}
     */
    @Override public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getClassCssMetaData();
    }
}
