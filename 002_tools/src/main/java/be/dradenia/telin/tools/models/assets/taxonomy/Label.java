/*
 * A label pairs a text with a language code, and toString renders it as "name (lang)". A modal
 * JavaFX dialog collects the two values and passes the new Label to a caller-supplied delegate.
 * Enter in either field and the Create button run the same step: build the label, call the
 * delegate, then close the window on a later pulse.
 */
package be.dradenia.telin.tools.models.assets.taxonomy;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class Label {
    private String label;
    private String lang;

    public Label(String name, String lang) {
        this.label = name;
        this.lang = lang;
    }

    public String getName() {
        return this.label;
    }

    public void setName(String name) {
        this.label = name;
    }

    public String getLang() {
        return this.lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
    
    public String toString () {
    	// A label named "dog" with language "en" prints as "dog (en)".
    	return this.label + " (" + this.lang + ')';
    }
    
    /**
     * The dialog calls this once for each label created and does not call it on Cancel.
     */
    public static interface CreateLabelDelegate {
		public void createdLabel (Label newLabel);
	}
	
	/**
	 * show() returns at once, so the result reaches the caller only through the delegate.
	 */
	public static void showCreateDialog (CreateLabelDelegate delegate) {
		(new CreateLabelDialog (delegate)).show();
	}

	private static class CreateLabelDialog extends Stage {		
		private CreateLabelDialog (final CreateLabelDelegate delegate) {
			// Application modality blocks input to the app's other windows until this dialog
			// closes.
			this.initModality(Modality.APPLICATION_MODAL);
			this.setTitle("Create label");
			
			javafx.scene.control.Label l1 = new javafx.scene.control.Label ("Name:");
			javafx.scene.control.Label l2 = new javafx.scene.control.Label ("Language:");
			
			final TextField nameOutlet = new TextField();
			final TextField languageOutlet = new TextField();
			// Pressing Enter in the name field creates the label just as the Create button does.
			nameOutlet.setOnAction(new EventHandler<ActionEvent> () {
				@Override public void handle(ActionEvent event) {
					delegate.createdLabel(new Label (nameOutlet.getText(), languageOutlet.getText()));
					closeLater();
				}
				
			});
			// Pressing Enter in the language field does the same.
			languageOutlet.setOnAction(new EventHandler<ActionEvent> () {
				@Override public void handle(ActionEvent event) {
					delegate.createdLabel(new Label (nameOutlet.getText(), languageOutlet.getText()));
					closeLater();
				}
				
			});
			
			GridPane gp = new GridPane ();
			gp.setPadding(new Insets(5));
			gp.setVgap(5);
			gp.setHgap(5);
			gp.add(l1, 0, 0);
			gp.add(nameOutlet, 1, 0);
			gp.add(l2, 0, 1);
			gp.add(languageOutlet, 1, 1);
			
			Button cancel = new Button ("Cancel");
			cancel.setOnAction(new EventHandler<ActionEvent> () {
				@Override public void handle(ActionEvent event) { closeLater(); }
			});
			
			Button create = new Button ("Create");			
			create.disableProperty().bind(Bindings.or(nameOutlet.textProperty().isNull(), languageOutlet.textProperty().isNull()));
			create.setOnAction(new EventHandler<ActionEvent> () {
				@Override public void handle(ActionEvent event) {
					delegate.createdLabel(new Label (nameOutlet.getText(), languageOutlet.getText()));
					closeLater();
				}
			});

			HBox buttons = new HBox(5);
			buttons.setMaxWidth(Double.MAX_VALUE);
			buttons.setAlignment(Pos.CENTER_RIGHT);
			buttons.getChildren().addAll(cancel, create);
			
			BorderPane content = new BorderPane ();
			content.setCenter(gp);
			
			BorderPane.setMargin(buttons, new Insets(5));
			content.setBottom(buttons);
			
			Scene scene = new Scene (content);
			// The stylesheet is loaded as a classpath resource by its absolute path.
			scene.getStylesheets().add("/be/dradenia/telin/tools/admin/css/admintools.css");
			this.setScene(scene);
		}
		
		/**
		 * The close is queued with Platform.runLater, so it runs after the current event handler,
		 * and the delegate call in it, have finished.
		 */
		private void closeLater () {
			Platform.runLater(new Runnable () { @Override public void run() { close();	} });
		}
	}
}
