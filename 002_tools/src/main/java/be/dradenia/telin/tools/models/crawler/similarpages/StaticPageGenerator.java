/*
 * Supplies a single fixed link: the first generateNext call reports the reference as a page to
 * load, and every later call reports completion. The nested builder shows a modal dialog that
 * creates a generator from the entered text and passes it to a builder delegate.
 */
package be.dradenia.telin.tools.models.crawler.similarpages;

import be.dradenia.telin.xpath.XPathWrapper;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class StaticPageGenerator extends PageGenerator {
    
    // local variables
    private boolean generated = false;
    
    public StaticPageGenerator(String reference) {
        super(STATIC, reference);
    }
    
    // INTERFACE
    
    @Override
    public ObservableStringValue description() {
        return Bindings.concat("Static URL - ", referenceProperty());
    }
    
    @Override
    public XPathWrapper location() {
        // Returns null because a static link has no location to extract links from.
        return null;
    }
    
    @Override
    public synchronized void generateNext(PageGeneratorDelegate delegate) {
        // The method is synchronized so that two concurrent first calls cannot both see generated
        // as false and report the page twice.
        if (!generated) {
            generated = true;
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                   // The reference is read when the task runs, so a setReference call in between
                   // changes the link that is reported.
                   delegate.generatedPage(getReference());
                }
            });
        } else {
            // Once the page has been generated, every call reports done, and nothing resets the
            // flag.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                   delegate.done();
                }
            });
        }
    }
    
    
    // BUILDER
    
    public static class StaticPageGeneratorBuilder {
        
        public static void showCreateDialog(String reference, StaticPageGeneratorBuilderDelegate delegate) {
         
            // create a dialog
            Stage dialog = new Stage();
            // Application modality blocks input to other windows, but show() returns at once, so
            // the delegate is called later from the Add handler and not from this method.
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.initStyle(StageStyle.UTILITY);
            
            // create input area
            TextField input = new TextField();
            // create interface
            BorderPane content = new BorderPane();
            content.setTop(new Label("Enter a link:"));
            content.setCenter(input);
            // create buttons
            HBox bot = new HBox();
            Button cancel = new Button("Cancel");
            cancel.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // Cancel closes the dialog without calling the delegate.
                    dialog.close();
                }
            });
            Button add = new Button("Add");
            // Add stays disabled while the field is empty, so no generator is created with an
            // empty reference; any other text is accepted as it is.
            add.disableProperty().bind((ObservableValue) input.textProperty().isEmpty());
            add.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // TODO add checks for link
                    System.out.println("TODO: add tests to verify correctness of the link");
                    delegate.createdStaticPageGenerator(new StaticPageGenerator(input.getText()));
                    dialog.close();
                    
                }
            });
            // add buttons
            bot.getChildren().addAll(new Node[]{cancel, add});
            content.setBottom(bot);
            
            // create scene
            Scene scene = new Scene(content);
            
            // show dialog
            dialog.setScene(scene);
            dialog.show();
            
            // Focus is requested after show so that typing goes straight into the field.
            input.requestFocus();
        }
        
    }
    
    public static interface StaticPageGeneratorBuilderDelegate {
        
        public void createdStaticPageGenerator(StaticPageGenerator generator);
        
    }
    
}
