/*
 * Shows the control's toggles in a single HBox whose children mirror the toggles list through a
 * content binding, so adding, removing or reordering toggles updates the row. dispose undoes that
 * binding.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.ToggleButtonGroup;

import javafx.beans.binding.Bindings;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.HBox;

/**
 * Skin of {@link ToggleButtonGroup}: its toggles in a row, kept in step with the list.
 */
public class ToggleButtonGroupSkin extends SkinBase<ToggleButtonGroup> {

    private final HBox box = new HBox();

    public ToggleButtonGroupSkin(ToggleButtonGroup control) {
        super(control);
        box.getStyleClass().add("container");
        Bindings.bindContent(box.getChildren(), control.getToggles());
        getChildren().add(box);
    }

    @Override
    public void dispose() {
        // Unbinding stops the control's list from pushing changes into this skin's box after the
        // skin is replaced.
        Bindings.unbindContent(box.getChildren(), getSkinnable().getToggles());
        super.dispose();
    }
}
