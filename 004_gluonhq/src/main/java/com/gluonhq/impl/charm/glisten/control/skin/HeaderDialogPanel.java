package com.gluonhq.impl.charm.glisten.control.skin;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

/**
 * A pane that is used for Dialog, with an optional header at the top, and custom
 * content in the center.
 *
 */
public class HeaderDialogPanel extends BorderPane {

    /**
     * Creates a new HeaderDialogPanel with no header and no center content.
     */
    public HeaderDialogPanel() {
        // A null header is skipped, so the top stays empty.
        this(null, null);
    }

    /**
     * Creates a new HeaderDialogPanel with the given Nodes. The headerContent
     * will be placed at the top of the BorderPane (and styled as such). The
     * centerContent will be placed at the center of the BorderPane.
     *
     * @param headerContent The node that will be placed in the header of the
     *        BorderPane.
     * @param centerContent The node that will be placed in the center of the
     *        BorderPane.
     */
    public HeaderDialogPanel(Node headerContent, Node centerContent) {
        getStyleClass().add("header-dialog-panel"); //$NON-NLS-1$
        setHeader(headerContent);
        setCenter(centerContent);
    }

    /**
     * Sets the given node in the header of the panel, replacing any content
     * that was there previously. A null node is ignored.
     *
     * @param headerContent The node to put in the header.
     */
    final public void setHeader(Node headerContent) {
        // A null argument leaves the previous header in place. Each call appends "header" to the
        // node's style classes.
        if (headerContent != null) {
            headerContent.getStyleClass().add("header"); //$NON-NLS-1$
            setTop(headerContent);
        }
    }
}
