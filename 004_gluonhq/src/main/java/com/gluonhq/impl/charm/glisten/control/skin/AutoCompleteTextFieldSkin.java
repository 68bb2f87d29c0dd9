/*
 * Adds completion to the text field skin. In automatic mode each edit restarts a timer that calls
 * control.search, and an ON_SEARCH event starts onSearch, which runs the control's completer on a
 * background thread. Results come back on the FX thread, and only if no newer search has begun
 * does showAutoComplete fill a popup below the field with one node per result from the result node
 * factory. Pressing a node stores its item in the field's properties under SET_VALUE and hides the
 * popup.
 */
package com.gluonhq.impl.charm.glisten.control.skin;

import com.gluonhq.charm.glisten.control.AutoCompleteTextField;
import com.gluonhq.charm.glisten.layout.layer.PopupView;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

public class AutoCompleteTextFieldSkin<T> extends TextFieldSkin {
    private static final Logger LOG = Logger.getLogger(AutoCompleteTextFieldSkin.class.getName());
    // Key under which the selected result is stored in the text field's properties
    public static final String SET_VALUE = "setValue";
    /**
     * Marker user data that showAutoComplete checks to decide whether a result node gets padding
     * aligned with the field.
     */
    public static final String DEFAULT_RESULT_NODE_FACTORY = "defaultResultNodeFactory";

    private final PopupView autoCompletePopup;
    private final VBox autoCompleteContent;

    /**
     * Holds a single keyframe at the completer wait duration; restarting it on each edit means a
     * search runs only after that long without typing, so with 300 ms, three quick keystrokes give
     * one search.
     */
    private Timeline timeline;
    // The latest search; the results of an earlier one are dropped.
    private Task searchTask;

    public AutoCompleteTextFieldSkin(final AutoCompleteTextField control) {
        super(control);
        timeline = new Timeline();
        // The wait duration is read once, here, when the keyframe is built.
        timeline.getKeyFrames().add(new KeyFrame(control.getCompleterWaitDuration()));
        timeline.setOnFinished(event -> control.search());
        // Every time the text is changed, the timeline will be started/restarted If AutoCompleteTextField.CompleterMode is SEARCH_AUTOMATICALLY
        innerTextControl.textProperty().addListener((observable, oldValue, newValue) -> {
            if (control.getCompleterMode() == AutoCompleteTextField.CompleterMode.SEARCH_AUTOMATICALLY) {
                timeline.playFromStart();
            }
        });
        // Runs the completer whenever a search is requested
        control.addEventHandler(AutoCompleteTextField.AutoCompleteEvent.ON_SEARCH, ae -> onSearch());

        autoCompletePopup = new PopupView(control);
        autoCompletePopup.getStyleClass().add("auto-complete-popup");
        autoCompletePopup.setAutoFix(false);

        autoCompleteContent = new VBox();
        autoCompleteContent.getStyleClass().add("popup-content");
        autoCompletePopup.setContent(autoCompleteContent);
    }

    private void onSearch() {
        final AutoCompleteTextField<T> textField = (AutoCompleteTextField<T>) getSkinnable();
        final Task task = new Task() {
            @Override
            protected Object call() throws Exception {
                // Runs off the FX thread, so a slow completer does not block the UI.
                List<T> results = textField.getCompleter().apply(textField.getText());
                Platform.runLater(() -> {
                    // Here this is the Task, so results are shown only if no newer search has
                    // replaced searchTask in the meantime.
                    if (searchTask == this) {
                        showAutoComplete(textField, results);
                    }
                });
                return null;
            }
        };
        // A completer that throws is only logged, and the popup stays as it was.
        task.setOnFailed(event -> LOG.log(Level.WARNING, "Completer failed", task.getException()));
        searchTask = task;

        final Thread thread = new Thread(task);
        // A daemon thread, so a pending search does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    private void showAutoComplete(AutoCompleteTextField<T> textField, List<T> results) {
        autoCompletePopup.show();
        autoCompleteContent.getChildren().clear();

        final double width = textField.getBoundsInLocal().getWidth();
        // The field's height becomes the popup's vertical offset, placing the popup just below the
        // field, and its width matches the field.
        final double height = textField.prefHeight(width);

        autoCompletePopup.setVerticalOffset(height);
        autoCompletePopup.setPrefWidth(width);

        for (T result : results) {
            final Node node = textField.getResultNodeFactory().apply(result);
            // Nodes from the default result node factory get padding aligned with the text field's
            if (DEFAULT_RESULT_NODE_FACTORY.equals(node.getUserData())) {
                Insets textFieldPadding = innerTextControl.getPadding();
                // For example, field padding of 8 left and 8 right gives -fx-padding: 0 7.0 0 9.0,
                // with top and bottom at 0.
                node.setStyle("-fx-padding: 0 " + (textFieldPadding.getRight() - 1) + " 0 " + (textFieldPadding.getLeft() + 1) + ";");
            }
            node.setOnMousePressed(event -> {
                // The chosen item reaches the control through its properties map rather than a
                // direct call.
                textField.getProperties().put(SET_VALUE, result);
                autoCompletePopup.hide();
            });
            autoCompleteContent.getChildren().add(node);
        }
    }

    @Override
    protected double computePrefWidth(double height, double topInset, double rightInset, double bottomInset, double leftInset) {
        // The width comes from the inner text control alone; the popup does not affect it.
        return leftInset +
                innerTextControl.prefWidth(-1) +
                rightInset;
    }
}
