/*
 * Lays out an AvatarPane as a header row of avatar nodes with a selection arrow, above a content
 * node that the control's content factory builds for the chosen value. A value change starts a 250
 * ms transition, and when it ends the content is built for the latest value. An expansion change
 * starts a 250 ms transition that adds or removes the content. requestAnimateDown and
 * requestAnimateUp only set flags; the next layout pass turns them into a 350 ms header slide, and
 * the up slide runs the exit action after the avatars have moved out. The shared field frac moves
 * the arrow inside HeaderPane, and headerAnimateFrac scales the header height.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.Avatar;
import com.gluonhq.charm.glisten.control.AvatarPane;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.Transition;
import javafx.animation.TranslateTransition;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.util.Callback;
import javafx.util.Duration;

/**
 * Skin class for AvatarPane control
 *
 * @param <T> The type encapsulating the header nodes
 */
public class AvatarPaneSkin<T> extends SkinBase<AvatarPane<T>> {

    private static final Duration animateUpDownDuration = Duration.millis(350);
    /**
     * Value captured by the last updateSelection; HeaderPane aims the arrow at this item's avatar.
     */
    private T selectedHeader;
    private final HeaderPane header;
    private Node selectedContent;
    /**
     * Assigned from the outgoing content's preferred height when the content is replaced.
     */
    private double oldContentHeight;
    private final Rectangle contentClip;
    /**
     * Progress, from 0 to 1, of the latest selection or expansion transition; HeaderPane uses it
     * to slide the arrow from arrowStartX to its target.
     */
    private double frac = 0;
    /**
     * Both are read and cleared by the next layoutChildren. animateDown starts true, so the first
     * layout pass slides the header in and then builds the content.
     */
    private boolean animateDown = true, animateUp = false;
    /**
     * Scales the header height from 0 (hidden) to 1 (full), so content placed below it moves up or
     * down with it.
     */
    private double headerAnimateFrac = 0;
    private boolean animateEntirely = false;
    private Runnable exitAction;

    public AvatarPaneSkin(AvatarPane<T> control) {
        super(control);
        header = new HeaderPane();
        getChildren().add(header);

        contentClip = new Rectangle();

        exitAction = control.getExitAction();
        
        // Plain invalidation listeners, so each change of the value or of the expanded flag
        // restarts its own transition.
        control.valueProperty().addListener(o -> updateSelection());
        control.expandedProperty().addListener(o -> updateExpansion());
        // Kept in a field so that a replacement exit action set during the up slide is the one
        // that runs when it ends.
        control.exitActionProperty().addListener(o -> exitAction = control.getExitAction());
    }

    @Override
    protected void layoutChildren(final double contentX,
            final double contentY, final double contentWidth, final double contentHeight) {

        // The flags are copied and cleared before the transition is built, so later layout passes,
        // including those the transition itself requests, do not start a second animation.
        if (animateDown || animateUp) {
            final boolean animatingDown = animateDown;
            final boolean animatingUp = animateUp;

            animateDown = false;
            animateUp = false;
            
            Transition transition = new Transition() {
                {
                    setCycleDuration(animateUpDownDuration);
                }
                @Override
                protected void interpolate(double frac) {
                    // The down slide grows the header with the transition's progress and the up
                    // slide shrinks it: at progress 0.3, down gives 0.3 and up gives 0.7.
                    headerAnimateFrac = animatingDown ? frac : 1 - frac;
                    getSkinnable().requestLayout();
                }
            };
            // Only the down animation rebuilds the content. The exit action runs once the header
            // has gone up.
            transition.setOnFinished(event -> {
                if (animatingDown) {
                    updateSelection();
                }
                if (animatingUp && exitAction != null) {
                    exitAction.run();
                }
            });
            if (animatingUp) {
                // The avatars slide out first, and the header collapses only once all their
                // animations end, because play is passed as the completion callback.
                header.animateAvatars(false, transition::play);
            } else {
                transition.play();
            }
        }
        
        // Header height is its preferred height times headerAnimateFrac. For example, a preferred
        // height of 80 at fraction 0.5 gives 40, and the content then starts 40 below contentY and
        // gets the remaining height.
        double headerHeight = header.prefHeight(contentWidth - (snappedLeftInset() + snappedRightInset())) * headerAnimateFrac;
        header.resizeRelocate(contentX, contentY, contentWidth, headerHeight);
        
        if (selectedContent != null) {

            selectedContent.resizeRelocate(contentX,
                    contentY + headerHeight, contentWidth,
                    contentHeight - headerHeight);
        }
    }

    @Override
    protected double computeMaxWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        return Double.MAX_VALUE;
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        // The header is always counted at its full preferred height, whatever the current slide
        // fraction is.
        boolean isExpanded = getSkinnable().isExpanded();
        double headerPrefHeight = header.prefHeight(width);
        // Content adds to the preferred height only while expanded and once it has been built.
        double contentPrefHeight = !isExpanded || selectedContent == null ? 0 : selectedContent.prefHeight(width);
        
        return topInset + headerPrefHeight + contentPrefHeight + bottomInset;
    }

    /**
     * Sets a flag and requests layout, so the slide itself starts on the next layout pass.
     */
    public final void requestAnimateUp() {
        animateUp = true;
        getSkinnable().requestLayout();
    }
    
    public final void requestAnimateDown() {
        animateDown = true;
        getSkinnable().requestLayout();
    }
    
    private void updateSelection() {
        selectedHeader = getSkinnable().getValue();
        // Records the arrow's current centre before the value changes, so the arrow can glide from
        // there to the new avatar. For example, a start of 50, a target of 150 and frac 0.4 put
        // its centre at 90.
        header.arrowStartX = header.arrowRegion.getLayoutX() + header.arrowRegion.getWidth() / 2;
        final Callback<T, Node> contentFactory = getSkinnable().getContentFactory();
        // Fails before any content is removed, so a missing factory leaves the current content in
        // place.
        if (contentFactory == null) {
            throw new IllegalStateException("contentFactory is null");
        }

        if (selectedContent != null) {
            // Only Region content reports a preferred height here; any other node type records 0.
            oldContentHeight = selectedContent instanceof Region ? selectedContent.prefHeight(getSkinnable().getWidth()) : 0;
            getChildren().remove(selectedContent);
            selectedContent.setClip(null);
            selectedContent = null;
        }

        Transition transition = new Transition() {
            {
                setCycleDuration(Duration.millis(250));
            }
            @Override
            protected void interpolate(double frac) {
                AvatarPaneSkin.this.frac = frac;
                header.requestLayout();
                getSkinnable().requestLayout();
            }
        };
        transition.setOnFinished(event -> {
            AvatarPane<T> control = getSkinnable();
            // getSkinnable returns null once the skin has been disposed, and then nothing is
            // built.
            if (control == null) {
                return;
            }
            // Content is created once for quick successive choices: the first to end builds it
            // for the latest. It is shown only if the pane is still expanded; else expanding adds it.
            if (selectedContent == null) {
                selectedContent = contentFactory.call(selectedHeader);
                selectedContent.getStyleClass().add("content");
                if (control.isExpanded()) {
                    getChildren().add(selectedContent);
                }
            }
        });
        transition.play();
    }
    
    private void updateExpansion() {
        // A pane that is not collapsible ignores changes to the expanded flag.
        if (!getSkinnable().isCollapsible()) {
            return;
        }
        // Expanding when the content is already a child needs no animation.
        if (getSkinnable().isExpanded() && getChildren().contains(selectedContent)) {
            return;
        }
        
        // Content is added before expanding but removed only after collapsing, so it stays visible
        // for the whole animation. Content a new selection is still building is added by it.
        if (getSkinnable().isExpanded() && selectedContent != null) {
            getChildren().add(selectedContent);
        }
        // This transition moves no node itself; it only updates frac and requests layout of the
        // header and the pane.
        Transition transition = new Transition() {
            {
                setCycleDuration(Duration.millis(250));
            }

            @Override
            protected void interpolate(double frac) {
                AvatarPaneSkin.this.frac = frac;
                header.requestLayout();
                getSkinnable().requestLayout();
            }
        };
        transition.setOnFinished(event -> {
            animateEntirely = false;
            if (!getSkinnable().isExpanded()) {
                getChildren().remove(selectedContent);
            }
        });
        // Set for the length of the expansion transition and cleared in its finish handler.
        animateEntirely = true;
        transition.play();
    }
    
    /**
     * Builds one eased, single-cycle translate for a node, with the duration and start delay given
     * in milliseconds; it does not play it.
     */
    private TranslateTransition createTranslateAnimation(Node node, double animationDuration, double startDelay) {
        TranslateTransition transition = new TranslateTransition(Duration.millis(animationDuration), node);
        transition.setInterpolator(Interpolator.EASE_OUT);
        transition.setCycleCount(1);
        transition.setDelay(Duration.millis(startDelay));
        return transition;
    }
    
    /**
     * Region holding one avatar node per item plus the unmanaged arrow, which sits below the
     * avatar matching selectedHeader.
     */
    private class HeaderPane extends Region {

        /**
         * Key under which each avatar's click handler is stored in the node's properties, so a
         * rebuild can find the handler and remove it.
         */
        private static final String CLICK_HANDLER = "clickHandler";
        private static final double PREF_AVATAR_SPACING = 10;
        private static final double ARROW_V_GAP = 5;

        private final Map<T, Node> itemNodeMap;
        private final Region arrowRegion;
        /**
         * Arrow centre x at the moment the selection changed; the arrow is interpolated from here.
         */
        private double arrowStartX;
        /**
         * When true, the next layout puts the arrow straight on its target. It starts true and is
         * set again whenever the width changes.
         */
        private boolean snapArrow = true;
        /**
         * Makes the first layout pass play the arriving avatar animation once.
         */
        private boolean firstDisplay = true;

        public HeaderPane() {
            getStyleClass().add("header");
            arrowRegion = new Region();
            arrowRegion.getStyleClass().add("arrow");
            // Unmanaged, so getManagedChildren returns only avatars, and layout and height code
            // count avatars alone.
            arrowRegion.setManaged(false);
            itemNodeMap = new HashMap<>();
            updateHeader();
            // Any change to the items list rebuilds every avatar from scratch.
            getSkinnable().itemsProperty()
                    .addListener((ListChangeListener<T>) o -> updateHeader());
            widthProperty().addListener(o -> snapArrow = true);
        }

        private void updateHeader() {
            AvatarPane<T> control = getSkinnable();
            final Callback<T, Avatar> avatarFactory = control.getAvatarFactory();
            if (avatarFactory == null) {
                throw new IllegalStateException("AvatarFactory is null");
            }
            // cleanup existing avatars
            for (Node child : getChildren()) {
                // Removes the handler this method attached earlier, so a node the factory hands
                // back again does not receive two handlers.
                EventHandler<MouseEvent> clickHandler = (EventHandler<MouseEvent>) 
                                                        child.getProperties().get(CLICK_HANDLER);
                if (clickHandler != null) {
                    child.removeEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
                    child.getProperties().remove(CLICK_HANDLER);
                }
            }
            
            // Clearing the children also takes out the arrow, which is re-added last after the
            // avatars.
            getChildren().clear();
            itemNodeMap.clear();
            for (T element : control.getItems()) {
                Node node = avatarFactory.call(element);
                // An item whose factory returns null gets no avatar, so it has no map entry and
                // the arrow target for it falls back to 0.
                if (node == null) {
                    continue;
                }
                EventHandler<MouseEvent> clickHandler = e -> {
                    T oldSelectedElement = control.getValue();
                    boolean isExpanded = control.isExpanded();
                    // The value is set before the expanded flag, so the selection and the
                    // expansion each start their own transition.
                    control.setValue(element);
                    
                    if (!control.isCollapsible()) {
                        return;
                    }
                    // Clicking the avatar that is already selected while the pane is expanded
                    // collapses it; every other click on a collapsible pane expands it.
                    if (isExpanded) {
                        if (oldSelectedElement == element) {
                            control.setExpanded(false);
                        } else {
                            control.setExpanded(true);
                        }
                    } else {
                        control.setExpanded(true);
                    }
                };
                node.addEventHandler(MouseEvent.MOUSE_CLICKED, clickHandler);
                node.getProperties().put(CLICK_HANDLER, clickHandler);
                getChildren().add(node);
                itemNodeMap.put(element, node);
            }
            getChildren().add(arrowRegion);
        }

        @Override
        protected void layoutChildren() {
            double w = getWidth();
            double h = getHeight();
            
            // The arrow takes vertical space only while the pane is expanded.
            double arrowHeight = getSkinnable().isExpanded() ? arrowRegion.prefHeight(-1) : 0;
            
            double avatarPrefWidth = 0;
            List<Node> avatars = getManagedChildren();
            
            int avatarCount = avatars.size();
            for (int i = 0; i < avatarCount; i++) {
                avatarPrefWidth += avatars.get(i).prefWidth(-1);
            }
            
            // Spacing is counted once per avatar. For example, three avatars 40 wide need 120 + 30
            // = 150.
            double avatarPrefWidthWithDefaultSpacing = avatarPrefWidth + avatarCount * PREF_AVATAR_SPACING;
            
            double avatarSpacing = PREF_AVATAR_SPACING;
            
            // Centres the row: with a width of 400 and a total of 150, the first avatar starts at
            // 125.
            double xOffset = Math.max(0, (w - avatarPrefWidthWithDefaultSpacing) / 2);
            if (avatarPrefWidthWithDefaultSpacing >= w) {
                // When the row does not fit, the spacing is recomputed so the avatars span the
                // full width. For example, a width of 100 with three 40-wide avatars gives (100 -
                // 120) / 2 = -10, so the avatars overlap.
                avatarSpacing = (w - avatarPrefWidth) / (avatarCount - 1);
                xOffset = 0;
            }
            double x = xOffset;
            double y = 0;
            for (int i = 0; i < avatarCount; i++) {
                Node avatarNode = avatars.get(i);
                double avatarWidth = avatarNode.prefWidth(-1);
                // Each avatar gets the full height minus the arrow and its gap, and is centred in
                // that area.
                layoutInArea(avatarNode, snapPosition(x), snapPosition(y), 
                             snapSize(avatarWidth), snapSize(h - (arrowHeight + ARROW_V_GAP)), -1, HPos.CENTER, VPos.CENTER);
                x += avatarWidth + avatarSpacing;
            }
            
            if (getSkinnable().isExpanded()) {
                double arrowWidth = arrowRegion.prefWidth(-1);
                double arrowTargetX = findHeaderNodeMiddlePoint(selectedHeader);
                double halfArrowWidth = arrowWidth / 2;
                // While animating, the arrow's centre is arrowStartX + (target - arrowStartX) *
                // frac, and the left edge is that centre less half the arrow's width.
                double arrowX = snapArrow ? arrowTargetX - halfArrowWidth : ((arrowTargetX - arrowStartX) * frac + arrowStartX) - halfArrowWidth;
                arrowRegion.resizeRelocate(arrowX, h - arrowHeight, arrowWidth, arrowHeight);
            } else {
                arrowRegion.resize(0, 0);
            }
            // After one layout pass, the arrow follows the interpolated path until the width
            // changes again.
            snapArrow = false;
            if (firstDisplay) {
                firstDisplay = false;
                animateAvatars(true, null);
            }
        }

        @Override
        protected double computePrefHeight(double width) {
            double avatarPrefHeight = 0;
            List<Node> avatars = getManagedChildren();
            
            int avatarCount = avatars.size();
            for (int i = 0; i < avatarCount; i++) {
                avatarPrefHeight = Math.max(avatarPrefHeight, avatars.get(i).prefHeight(-1));
            }
            
            // Adds the tallest avatar, the arrow's preferred height, the arrow gap and one avatar
            // spacing. The arrow is counted even while the pane is collapsed.
            return avatarPrefHeight + arrowRegion.prefHeight(-1) + ARROW_V_GAP + PREF_AVATAR_SPACING;
        }
            
        /**
         * Returns 0, the header's left edge, when the element has no avatar or is null.
         */
        private double findHeaderNodeMiddlePoint(T element) {
            Node node = itemNodeMap.get(element);
            if (node == null) {
                return 0;
            }
            return node.getLayoutX() + node.getLayoutBounds().getWidth() / 2;
        }
        
        private void animateAvatars(boolean arriving, Runnable onComplete) {
            // Width is the slide distance: arriving avatars start one header width to the right,
            // and leaving avatars move one width to the right.
            double w = getWidth();
            
            // use a 40 ms delay for the start of each node animation
            double delayStep = 40;
            // Node i starts after 40 * (i + 1) ms, so with 3 avatars the delays are 40, 80 and
            // 120.
            double delay = delayStep;
            // animation duration: 700 ms for arriving, 350 ms for exiting panel
            double animationDuration = arriving ? 700 : 350;
            ParallelTransition masterTransition = new ParallelTransition();
            List<Node> children = getManagedChildren();
            int max = getManagedChildren().size();
            for (int i = 0; i < max; i++) {
                // if header is arriving, animate from first node to last node
                // if header is exiting, animate from last node to first node
                Node node = arriving ? children.get(i) : children.get(max - i - 1);
                TranslateTransition transition = createTranslateAnimation(node, animationDuration, delay);
                // update start delay for next node
                delay += delayStep;
                if (arriving) {
                    // arriving header starts on the right
                    node.setTranslateX(w);
                    transition.setByX(-w);
                } else {
                    // leaving header goes back to the right
                    transition.setByX(w);
                }
                masterTransition.getChildren().add(transition);
            }
            // animate the arrow when leaving the panel (no need to when arriving)
            if (! arriving) {
                TranslateTransition transition = createTranslateAnimation(arrowRegion, animationDuration, 0);
                // arrow can safely go all the way back to the left of the header
                transition.setByX(-(arrowRegion.getLayoutX() + arrowRegion.getWidth()));
                masterTransition.getChildren().add(transition);
            }
            if (onComplete != null) {
                // Fires only after every node's translate has finished, including the
                // longest-delayed one.
                masterTransition.setOnFinished(event -> onComplete.run());
            }
            masterTransition.play();
        }
    }
}
