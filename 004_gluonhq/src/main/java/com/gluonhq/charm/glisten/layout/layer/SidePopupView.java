package com.gluonhq.charm.glisten.layout.layer;

import com.gluonhq.charm.glisten.application.GlassPane;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.layout.MobileLayoutPane;
import com.gluonhq.impl.charm.glisten.animation.LayoutTransition;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.beans.NamedArg;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Side;
import javafx.scene.Node;

/**
 * Side popup view shows a view on any side (TOP, BOTTOM, LEFT, RIGHT) of the
 * screen. Use {@link #sideProperty() } to indicate the side to show
 * {@link #showingProperty() } to indicate if the SidePopupView is showing (true)
 * or hidden (false)
 * <p>
 * The SidePopupView hides when the user swipes left.
 *
 * For Desktop/web platform, add a Button and SidePopupView to the {@link com.gluonhq.charm.glisten.application.GlassPane}
 * <pre>
 * final SidePopupView littlePanel = new SidePopupView(new Text( "Up" ), Side.LEFT, true);
 * littlePanel.getStyleClass().add("little-panel");
 * littlePanel.setVisible( true );
 *
 * Button button = new Button("Toggle Foo");
 * button.setOnAction(event -> {
 *     littlePanel.setShowing( !littlePanel.isShowing() );
 * });
 *
 * GlassPane glassPane = MobileApplication.getInstance().getGlassPane();
 * glassPane.getLayers().add( littlePanel );
 * glassPane.setRight( button );
 * </pre>
 */
public class SidePopupView extends Layer {
    private final ObjectProperty<Side> sideProperty =
            new SimpleObjectProperty<>(Side.LEFT);
    private Node content;
    private GlassPane glassPane = null;
    /**
     * Set by show()/hide() and consumed by the next layoutChildren() pass, which builds and plays
     * the slide animation once.
     */
    private boolean requiresAnimating = false;
    /**
     * When false, layout leaves room for the top node of the glass pane's root, such as an app
     * bar.
     */
    private boolean fullHeight = true;

    /** The animation that slides the popup in and out */
    protected final LayoutTransition animation;

    /**
     * Creates a SidePopupView with the provided content. Defaults to the left side
     * with fade in.
     * @param content the popup content (will be resized)
     */
    public SidePopupView(@NamedArg("content") Node content) {
        this(content, Side.LEFT, true);
    }

    /**
     * Creates a SidePopupView with the provided content and side.
     * @param content the popup content (will be resized)
     * @param side the side
     * @param fadeRequired if true, the side popup will fade in (background fades from 0 to 50% dark)
     */
    public SidePopupView(@NamedArg("content") Node content, @NamedArg("side") Side side,
            @NamedArg("fadeRequired") Boolean fadeRequired) {
        this.content = content;
        setSide(side);
        if (content != null) {
            this.content.setVisible(false); // prevent showing when no position set
            getChildren().add(content);
        }

        MobileApplication mobileApplication = MobileApplication.getInstance();
        if (mobileApplication != null) {
            glassPane = mobileApplication.getGlassPane();
            glassPane.getLayers().add(this);
        }

        // The transition moves this whole layer, not just the content; layoutChildren() positions
        // the layer to match.
        animation = new LayoutTransition(GlassPane.DEFAULT_ANIMATION_DURATION, this);
        // Passing null for fadeRequired throws a NullPointerException when it is unboxed here.
        if (fadeRequired) {
            animation.currentTimeProperty().addListener(o -> {
                // Fade goes from 0 to 0.5 while showing and back down while hiding; e.g. frac 0.5
                // gives 0.25 either way, and frac 0.2 while hiding gives 0.5 * 0.8 = 0.4.
                double frac = animation.getCurrentTime().toMillis() / animation.getCycleDuration().toMillis();
                double backgroundFade = DEFAULT_BACKGROUND_FADE_LEVEL * (isShowing() ? frac : (1.0 - frac));
                setBackgroundFade(backgroundFade);
            });
        }
        animation.setInterpolator(Interpolator.EASE_OUT);

        // Swiping left hides the popup whatever side it is on.
        setOnSwipeLeft(e -> setShowing(false));

        // Consumed, so the back press only closes this popup and goes no further.
        addEventHandler(MobileApplication.MobileEvent.BACK_BUTTON_PRESSED, event -> {
            hide();
            event.consume();
        });
    }

    /**
     * The side property indicating which side has popup attached
     *
     * @return the side property of the {@code SidePopupView}
     */
    public final ObjectProperty<Side> sideProperty() { return sideProperty; }

    /*
     * Sets the side property on the SidePopupView
     *
     * @param side the {@code Side}
     */
    public final void setSide(Side side) { sideProperty.set(side); }

    /*
     * Gets the side property on the SidePopupView
     *
     * @return side the {@code Side}
     */
    public final Side getSide() { return sideProperty.get(); }


    /** {@inheritDoc} */
    @Override
    public void show() {
        requiresAnimating = true;
        if (mobileLayoutPaneProperty().get() == null && glassPane != null) {
            mobileLayoutPaneProperty().set(glassPane);
        }
        super.show();
    }

    @Override
    public void hide() {
        requiresAnimating = true;
        setShowing(false);
        super.hide();
    }

    @Override
    public void layoutChildren() {
        // We avoid covering the top layout of the GlassPane (i.e. App Bar)
        double topPadding = 0;
        // glassPane must be non-null from here on; it is only set when a MobileApplication existed
        // at construction.
        if (!fullHeight) {
            final Node root = glassPane.getRoot();
            if (root instanceof MobileLayoutPane) {
                final MobileLayoutPane rootPane = (MobileLayoutPane) root;
                final Node top = rootPane.getTop();
                if (top != null) {
                    topPadding = top.getLayoutBounds().getHeight();
                }
            }

        }

        double prefWidth;
        double prefHeight;
        // TOP/BOTTOM span the full width and take the content's height; LEFT/RIGHT span the height
        // below topPadding and take the content's width.
        switch (getSide()) {
            case TOP:
            case BOTTOM:
                prefWidth = glassPane.getWidth();
                prefHeight = content.prefHeight(prefWidth);
                break;
            default:
                prefHeight = glassPane.getHeight() - topPadding;
                prefWidth = content.prefWidth(prefHeight);
                break;
        }

        content.resize(prefWidth, prefHeight);
        // No relocation while the transition runs, or layout would fight the animated position.
        // RIGHT and BOTTOM are pinned to the far edge so they stay flush when the glass pane
        // resizes.
        if (animation.getStatus() != Animation.Status.RUNNING) {
            switch (getSide()) {
                case RIGHT:
                    relocate(glassPane.getWidth() - prefWidth, 0);
                    break;
                case BOTTOM:
                    relocate(0, glassPane.getHeight() - prefHeight);
                    break;
                default:
                    break;
            }
        }

        // Without a pending show/hide, layout only resizes and pins; the animation is not
        // replayed.
        if (!requiresAnimating) {
            return;
        }
        requiresAnimating = false;
        setupAnimation(topPadding);
    }

    private void setupAnimation(double topPadding) {
        double glassPaneHeight = glassPane.getHeight();
        double glassPaneWidth = glassPane.getWidth();

        animation.setEndY(0);
        animation.setEndX(0);
        double prefHeight;
        double prefWidth;
        switch (getSide()) {
            case TOP:
            case BOTTOM:
                prefWidth = glassPaneWidth;
                prefHeight = content.prefHeight(prefWidth);
                break;
            default:
                prefHeight = glassPaneHeight - topPadding;
                prefWidth = content.prefWidth(prefHeight);
                break;
        }

        // Showing: the layer is placed just off-screen on its side and slides in. For RIGHT with
        // width 400 and prefWidth 300, it starts at x = 400 and ends at x = 100.
        if (isShowing()) {
            // start animation
            animation.setOnFinished(null);
            content.setVisible(true);
            content.resize(prefWidth, prefHeight);
            switch (getSide()) {
                case RIGHT:
                    relocate(glassPaneWidth, topPadding);
                    animation.setEndX(glassPaneWidth - prefWidth);
                    break;
                case TOP:
                    relocate(0, topPadding - prefHeight);
                    animation.setEndY(0);
                    break;
                case BOTTOM:
                    relocate(0, glassPaneHeight);
                    animation.setEndY(glassPaneHeight - prefHeight);
                    break;
                default:
                    relocate(-prefWidth, topPadding);
                    animation.setEndX(0);
                    break;
            }
        } else {
            // end animation
            animation.setOnFinished(e -> content.setVisible(false));
            switch (getSide()) {
                case RIGHT:
                    // For RIGHT with width 400 and prefWidth 300, the target x is 700.
                    animation.setEndX(glassPaneWidth + prefWidth);
                    break;
                case TOP:
                    animation.setEndY(-prefHeight);
                    break;
                case BOTTOM:
                    animation.setEndY(glassPaneHeight + prefHeight);
                    break;
                default:
                    animation.setEndX(-prefWidth);
                    break;
            }
        }
        animation.play();
    }
}
