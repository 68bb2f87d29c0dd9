/*
 * Makes a card cell as wide as the space inside its enclosing ListView. It walks up from the cell
 * to the nearest ListView ancestor, takes that list's width minus its own horizontal padding, then
 * subtracts the padding of every region in between, the cell's own padding and one more pixel.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.CardCell;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.skin.CellSkinBase;
import javafx.scene.layout.Region;

public class CardCellSkin<T> extends CellSkinBase<CardCell<T>> {

    public CardCellSkin(CardCell<T> control) {
        super(control);
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        CardCell<T> cardCell = getSkinnable();
        double listViewWidth = 0;
        double padding = 0;
        Node node = cardCell;
        // walk up to the enclosing ListView, summing the horizontal padding of the regions in between
        do {
            node = node.getParent();
            if (node instanceof Region) {
                Region region = (Region) node;
                double regionPadding = snapSpace(region.getPadding().getLeft() + region.getPadding().getRight());
                if (region instanceof ListView) {
                    listViewWidth = snapSize(region.getWidth()) - regionPadding;
                } else {
                    padding += regionPadding;
                }
            }
        } while (!(node instanceof ListView));
        // Example: a list 400 wide with padding 10+10 leaves 380. One region in between with
        // padding 8+8 takes away 16, and cell padding 4+4 takes 8, giving 380 - 16 - 8 - 1 = 355.
        return snapSize(listViewWidth) - snapSpace(padding)
                - snapSpace(cardCell.getPadding().getLeft() + cardCell.getPadding().getRight()) - 1;
    }
}
