package com.gluonhq.charm.glisten.mvc;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.LifecycleEvent;

import javafx.animation.PauseTransition;
import javafx.beans.NamedArg;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * The Splash View is the initial {@link com.gluonhq.charm.glisten.mvc.View}
 * that appears in the Glisten application. This class includes the default
 * behavior, such as the call to change to the
 * home {@link com.gluonhq.charm.glisten.mvc.View}.
 */
public class SplashView extends View {

    /**
     * Both values are fixed at construction; the read-only properties expose no setters.
     */
    private final ReadOnlyStringProperty nextView;
    private final ReadOnlyObjectProperty<Duration> duration;
    
    public SplashView() {
        // Without a nextView argument the splash switches to "home".
        this(MobileApplication.HOME_VIEW, null, null);
    }

    public SplashView(@NamedArg("nextView") String nextView) {
        this(nextView, null, null);
    }

    public SplashView(@NamedArg("content") Node content) {
        this(MobileApplication.HOME_VIEW, content, null);
    }
    
    public SplashView(@NamedArg("nextView") String nextView, 
            @NamedArg("content") Node content) {
        this(nextView, content, null);
    }

    public SplashView(@NamedArg("nextView") String nextView, 
            @NamedArg("content") Node content,
            @NamedArg("duration") Duration duration) {
        // The view is registered under the name "splash", which the HIDDEN handler uses to remove
        // its factory.
        super(MobileApplication.SPLASH_VIEW, content);
        getStyleClass().add("splash-view");
        
        this.nextView = new SimpleStringProperty(nextView);
        this.duration = new SimpleObjectProperty<>(duration);
        
        // Once hidden, the "splash" view factory is removed from the application, so the view is
        // not created again.
        addEventHandler(LifecycleEvent.HIDDEN, e -> {
            // remove the splash view.
            MobileApplication.getInstance().removeViewFactory(MobileApplication.SPLASH_VIEW);
        });
        
        // The SHOWN handler is only added when a duration is given. Without one, nothing switches
        // views automatically and hideSplashView must be called.
        if (getDuration() != null) {
            addEventHandler(LifecycleEvent.SHOWN, e -> {
                defaultTransitionEventHandler();
            });
        }
    }

    /**
     * The next view that the Splash view will transition to.
     * 
     * @return the next view
     */
    public final String getNextView() {
        return nextView.get();
    }
    
    /**
     * The next view as a property.
     * 
     * @return a {@link javafx.beans.property.ReadOnlyStringProperty} 
     */
    public final ReadOnlyStringProperty nextViewProperty() {
        return nextView;
    }
    
    /**
     * The duration to show the Splash View.
     * 
     * @return the duration to show the Splash View
     */
    public final Duration getDuration() {
        return duration.get();
    }
    
    /**
     * The duration as a property.
     * 
     * @return a {@link javafx.beans.property.ReadOnlyObjectProperty}
     */
    public final ReadOnlyObjectProperty<Duration> durationProperty() {
        return duration;
    }
    
    /**
     * Called when the splash view should be hidden.
     */
    public void hideSplashView() {
        // now we can switch the view from splash to the next view, or the home view if none is set
        MobileApplication.getInstance().switchView(getNextView() != null ? 
                getNextView() : 
                MobileApplication.HOME_VIEW);
    }

    @Override
    protected void updateAppBar(AppBar appBar) {
        // The splash view is shown without an app bar.
        appBar.setVisible(false); // Hide the appbar
    }

    private void defaultTransitionEventHandler() {
        // The pause starts each time the view is shown, and when it ends it switches to the next
        // view.
        PauseTransition pause = new PauseTransition(getDuration());
        pause.setOnFinished(e -> hideSplashView());
        pause.play();
    }
}
