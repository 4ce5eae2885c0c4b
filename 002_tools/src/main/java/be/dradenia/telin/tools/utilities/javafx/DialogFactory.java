/*
 * Builds three small application-modal dialogs: one for text input, one for a yes/no confirmation
 * and one for a plain message. Each dialog is a Stage set up entirely in its constructor. A
 * factory method returns the stage without showing it, so the caller must call show() or
 * showAndWait(). The input and confirmation buttons first call the matching method on the caller's
 * delegate and then close the window through closeLater. closeLater posts close() to the FX
 * application thread, so the window closes only after the current handler has finished. All three
 * dialogs share the same layout: a message that wraps to the pane width, a right-aligned button
 * row, a 300-pixel preferred width and one stylesheet.
 */
package be.dradenia.telin.tools.utilities.javafx;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class DialogFactory {

    /**
     * The delegate receives the typed text when the user presses Enter in the field or the OK
     * button, and a cancel call when the user clicks Cancel.
     */
    public static Stage createInputDialog(String title, String message, String okText, final InputDialogDelegate delegate) {
        return new InputDialog(title, message, okText, delegate);
    }

    public static Stage createConfirmationDialog(String title, String message, final ConfirmationDialogDelegate delegate) {
        return new ConfirmationDialog(title, message, delegate);
    }

    public static Stage createMessageDialog(String title, String message) {
        return new MessageDialog(title, message);
    }

    private static class InputDialog extends Stage {

        /**
         * Preferred width of the content pane; sizeToScene at the end of the constructor turns it
         * into the window width.
         */
        private final int _WIDTH = 300;

        private InputDialog(String title, String message, String okText, final InputDialogDelegate delegate) {

            // While this dialog is open, input to every other window of the application is
            // blocked.
            initModality(Modality.APPLICATION_MODAL);

            setTitle(title);
            BorderPane content = new BorderPane();
            Text msgOutlet = new Text(message);
            msgOutlet.setTextAlignment(TextAlignment.CENTER);
            // The wrap width follows the pane width minus 20. For example, a 300-pixel pane wraps
            // the message at 280 pixels, which leaves room for the 10-pixel margin on each side
            // set further down.
            msgOutlet.wrappingWidthProperty().bind(Bindings.subtract(content.widthProperty(), 20));
            
            final TextField inputOutlet = new TextField();
            // Pressing Enter in the field submits the same way OK does: the delegate gets the
            // current text, which may be empty, and then the dialog closes.
            inputOutlet.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    delegate.inputDialogOkCallback(inputOutlet.getText());
                    closeLater();
                }
            });
            
            BorderPane center = new BorderPane();
            BorderPane.setMargin(inputOutlet, new Insets(5));
            
            center.setCenter(msgOutlet);
            center.setBottom(inputOutlet);
            
            
            Button ok = new Button(okText);
            ok.setPrefWidth(80);
            // This reacts to the button's action, so a pointer click or the keyboard runs it.
            ok.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    delegate.inputDialogOkCallback(inputOutlet.getText());
                    closeLater();
                }
            });

            Button cancel = new Button("Cancel");
            cancel.setPrefWidth(80);
            // This handler is tied to mouse clicks on the button, not to its action event, so
            // Cancel reaches the delegate only when the user clicks it with the mouse.
            cancel.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    delegate.inputDialogCancelCallback();
                    closeLater();
                }
            });

            HBox b = new HBox(5.0);
            // Cancel is added first, so OK ends up rightmost in the right-aligned row.
            b.getChildren().addAll(cancel, ok);
            b.setAlignment(Pos.BASELINE_RIGHT);

            // Insets run top, right, bottom, left, so the 15 pixels keep the buttons away from the
            // right edge.
            BorderPane.setMargin(b, new Insets(5.0, 15.0, 5.0, 0.0));
            BorderPane.setMargin(msgOutlet, new Insets(10.0));
            content.setPrefWidth(_WIDTH);
            content.getStyleClass().add("dialog");
            content.setCenter(center);
            content.setBottom(b);
            content.setPadding(new Insets(5.0));

            Scene scene = new Scene(content);
            // The stylesheet is loaded from the classpath by an absolute path, so its rules,
            // including any for the "dialog" style class, apply to this scene.
            scene.getStylesheets().add("/be/dradenia/telin/tools/admin/css/admintools.css");
            setScene(scene);

            // Sizes the window to the scene's preferred size: the 300-pixel content width and
            // whatever height the wrapped message needs.
            sizeToScene();
        }

        /**
         * Deferring close() lets the event handler and the delegate callback it ran return before
         * the window goes away.
         */
        private void closeLater() {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    InputDialog.this.close();
                }
            });
        }
    }

    private static class ConfirmationDialog extends Stage {

        private final int _WIDTH = 300;

        private ConfirmationDialog(String title, String message, final ConfirmationDialogDelegate delegate) {

            initModality(Modality.APPLICATION_MODAL);

            setTitle(title);
            BorderPane content = new BorderPane();
            Text msgOutlet = new Text(message);
            msgOutlet.setTextAlignment(TextAlignment.CENTER);
            msgOutlet.wrappingWidthProperty().bind(Bindings.subtract(content.widthProperty(), 20));
            
            // The "add" button is the Yes button. Both Yes and No react to mouse clicks only, and
            // each calls its delegate method before closing.
            Button add = new Button("Yes");
            add.setPrefWidth(80);
            add.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    delegate.confirmationDialogYesCallback();
                    closeLater();
                }
            });

            Button cancel = new Button("No");
            cancel.setPrefWidth(80);
            cancel.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    delegate.confirmationDialogNoCallback();
                    closeLater();
                }
            });

            HBox b = new HBox(5.0);
            // No is placed before Yes, so Yes sits rightmost.
            b.getChildren().addAll(cancel, add);
            b.setAlignment(Pos.BASELINE_RIGHT);

            BorderPane.setMargin(b, new Insets(5.0, 15.0, 5.0, 0.0));
            BorderPane.setMargin(msgOutlet, new Insets(10.0));
            content.setPrefWidth(_WIDTH);
            content.getStyleClass().add("dialog");
            // Unlike the input dialog, the message goes straight into the centre, with no nested
            // pane around it.
            content.setCenter(msgOutlet);
            content.setBottom(b);
            content.setPadding(new Insets(5.0));

            Scene scene = new Scene(content);
            scene.getStylesheets().add("/be/dradenia/telin/tools/admin/css/admintools.css");
            setScene(scene);

            sizeToScene();
        }

        private void closeLater() {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    ConfirmationDialog.this.close();
                }
            });
        }
    }

    private static class MessageDialog extends Stage {

        private final int _WIDTH = 300;

        /**
         * message is final so the clipboard handler below can capture it.
         */
        private MessageDialog(String title, final String message) {

            initModality(Modality.APPLICATION_MODAL);

            setTitle(title);
            BorderPane content = new BorderPane();
            Text msgOutlet = new Text(message);
            msgOutlet.setTextAlignment(TextAlignment.CENTER);
            msgOutlet.wrappingWidthProperty().bind(Bindings.subtract(content.widthProperty(), 20));
            
            Button back = new Button("Back");
            back.setPrefWidth(80);
            // Back only closes the window; this dialog has no delegate, so nothing is notified.
            back.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    closeLater();
                }
            });
            
            Button copy = new Button("Copy to clipboard");
            // Copies the whole message to the system clipboard as string content and leaves the
            // dialog open.
            copy.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    ClipboardContent cc = new ClipboardContent();
                    cc.putString(message);
                    Clipboard.getSystemClipboard().setContent(cc);
                }
            });

            HBox b = new HBox(5.0);
            b.getChildren().addAll(copy, back);
            b.setAlignment(Pos.BASELINE_RIGHT);

            BorderPane.setMargin(b, new Insets(5.0, 15.0, 5.0, 0.0));
            BorderPane.setMargin(msgOutlet, new Insets(10.0));
            
            content.getStyleClass().add("dialog");
            content.setPrefWidth(_WIDTH);
            content.setPadding(new Insets(10.0));
            content.setCenter(msgOutlet);
            content.setBottom(b);

            // This replaces the 10-pixel padding set above, so the content ends up with 5 pixels
            // on every side.
            content.setPadding(new Insets(5.0));

            Scene scene = new Scene(content);
            scene.getStylesheets().add("/be/dradenia/telin/tools/admin/css/admintools.css");
            setScene(scene);

            sizeToScene();
        }
        
        private void closeLater() {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    MessageDialog.this.close();
                }
            });
        }
    }

    /**
     * Both callbacks run on the FX thread from the button handlers, before the dialog's deferred
     * close.
     */
    public interface ConfirmationDialogDelegate {

        public void confirmationDialogYesCallback();

        public void confirmationDialogNoCallback();
    }
    
    /**
     * inputDialogOkCallback receives the field text as it stands, possibly an empty string;
     * inputDialogCancelCallback receives no data.
     */
    public interface InputDialogDelegate {
        public void inputDialogOkCallback(String input);
        public void inputDialogCancelCallback();
    }
}
