/*
 * Records view names in the order they are added, with the end of the list as the top, and
 * resolves names to views through MobileApplication. Offsets count down from the top: 0 is the
 * current view and 1 the previous one. back switches to the name at the offset and removes nothing
 * itself.
 */
package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.glisten.mvc.View;

import java.util.List;
import java.util.Optional;
import java.util.Stack;

class ViewStack {

    private final List<String> stack = new Stack<>();

    public Optional<View> getCurrentView() {
        return getView(0);
    }

    public Optional<View> getPreviousView() {
        return getView(1);
    }

    public void back() {
        back(1);
    }

    public void back(int steps) {
        getViewName(steps).ifPresent(MobileApplication.getInstance()::switchView);
    }

    public void clear() {
        stack.clear();
    }

    public void add(String name) {
        stack.add(name);
    }

    private Optional<String> getViewName(int fromTop) {
        // With size 3, fromTop 1 reads index 1, and fromTop 3 or more gives empty.
        return Optional.ofNullable(stack.isEmpty() || stack.size() <= fromTop ? null : stack.get(stack.size() - fromTop - 1));
    }

    private Optional<View> getView(int fromTop) {
        Optional<String> viewName = getViewName(fromTop);
        if (viewName.isPresent()) {
            return viewName.flatMap(MobileApplication.getInstance()::retrieveView);
        }
        return Optional.empty();
    }

}
