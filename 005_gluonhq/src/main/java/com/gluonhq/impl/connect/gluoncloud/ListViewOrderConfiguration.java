package com.gluonhq.impl.connect.gluoncloud;

import com.sun.javafx.scene.control.skin.VirtualFlow;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * A class that updates the current index of the OrderConfiguration by keeping track of the last
 * visible cell in the ListView. 
 */
public class ListViewOrderConfiguration<T> extends OrderConfigurationImpl {

    private VirtualFlow<IndexedCell<T>> virtualFlow;

    public ListViewOrderConfiguration(ListView<T> listView) {
        // lookup finds the flow by style class, so it is null until a skin has built it.
        virtualFlow = (VirtualFlow<IndexedCell<T>>) listView.lookup(".virtual-flow");
        
        // make sure the currentIndexProperty gets updated as soon as the virtual flow is created
        // This can be done in two ways, by installing the listeners directly if we know the 
        // virtual flow already exists, or if the virtualFlow is not yet known wait for the skin 
        // property to change
        if (virtualFlow == null) {
            // Runs on every skin change and installs the filters on whichever flow the new skin
            // provides.
            listView.skinProperty().addListener((skinObservable) -> {
                    virtualFlow = (VirtualFlow<IndexedCell<T>>) listView.lookup(".virtual-flow");
                    initializeVirtualFlowListeners();        
            });
        } else {
            initializeVirtualFlowListeners();
        }
    }
    
    /**
     * Event filters run before handlers, so the index is updated even if the flow consumes the
     * event. Only scrolling and dragging update it, not keyboard navigation.
     */
    private void initializeVirtualFlowListeners() {
        // when scrolling, fire an update
        virtualFlow.addEventFilter(ScrollEvent.SCROLL, scrollEvent -> updateIndex());

        // when dragging, fire an update
        virtualFlow.addEventFilter(MouseEvent.MOUSE_DRAGGED, mouseEvent -> updateIndex());
    }

    /**
     * When no cell is visible, the previous index is kept.
     */
    private void updateIndex() {
        IndexedCell<T> lastCell = virtualFlow.getLastVisibleCell();
        // it might be null during a re-init
        if (lastCell != null) {
            // set the value
            currentIndexProperty().set(lastCell.getIndex());
        }
    }
}
