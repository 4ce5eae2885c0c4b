/*
 * Builds the editor for a link item. It adds a configuration picker and a constraint field under
 * the training panel's example prompt. The picker lists the shared ConfigurationManager's
 * configurations, and a "+" button asks that manager to add one. Because the combo box uses the
 * manager's list as its items, an added configuration appears in the list. A non-null choice is
 * written to the link with setConfiguration. The link's constraint is bound to the text field.
 */
package be.dradenia.telin.tools.configuration.gui.sidebar.tree.detailpanels;

import be.dradenia.telin.tools.configuration.gui.browser.BrowserController;
import be.dradenia.telin.tools.models.crawler.Configuration;
import be.dradenia.telin.tools.models.crawler.ConfigurationManager;
import be.dradenia.telin.tools.models.crawler.treeitems.LinkedItem;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;

public class LinkedItemDetailPanel extends TrainDetailPanel {
    /**
     * The combo box uses the manager's shared list as its items, so it reflects every addition to
     * that list.
     */
    private final ComboBox<Configuration> configurationsOutlet = new ComboBox<Configuration>(ConfigurationManager.sharedInstance().getConfigurations());
    private final TextField constraintOutlet;
    public LinkedItemDetailPanel(final LinkedItem link, BrowserController browser, TrainDetailPanelDelegate delegate){
        super(link, browser, delegate, "Select a few examples.");
        this.configurationsOutlet.setPromptText("Select a configuration");
        // Not editable, so the link can only point to a configuration that is already in the list.
        this.configurationsOutlet.setEditable(false);
        this.configurationsOutlet.setMaxWidth(Double.MAX_VALUE);
        this.configurationsOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Configuration>(){
            @Override
            public void changed(ObservableValue<? extends Configuration> ov, Configuration oldValue, Configuration newValue) {
                // A null selection is ignored, so clearing the combo box never wipes the link's
                // configuration.
                if(configurationsOutlet.getSelectionModel().getSelectedItem() != null){
                    link.setConfiguration(configurationsOutlet.getSelectionModel().getSelectedItem());
                }
            }
        });
        // The field starts with the link's current constraint. The binding below then makes the
        // constraint follow each edit of the field.
        this.constraintOutlet = new TextField(link.getConstraint());
        
        link.constraintProperty().bind(constraintOutlet.textProperty());
        
        // Runs after the listener is registered, so the link's current configuration is passed
        // back through setConfiguration once when the panel opens.
        this.configurationsOutlet.getSelectionModel().select(link.getConfiguration());
        
        Label l = new Label("Configuration: ");
        Button add = new Button("+");
        add.setOnMouseClicked(new EventHandler<MouseEvent>(){
            @Override
            public void handle(MouseEvent event) {
                // Adds to the same list the combo box shows, so a new configuration can be picked
                // right away.
                ConfigurationManager.sharedInstance().add();
            }
        });
        BorderPane container2 = new BorderPane();
        container2.setLeft(l);
        container2.setRight(add);
        // The combo box takes the middle of the row and stretches between the label and the "+"
        // button.
        container2.setCenter(this.configurationsOutlet);
        container2.setMaxWidth(Double.MAX_VALUE);
        
        Label configuration = new Label("Specify the link's configuration.");
        configuration.textAlignmentProperty().set(TextAlignment.CENTER);
        this.getChildren().addAll(new Separator(Orientation.HORIZONTAL), configuration, container2, new Label("Constraint:"), this.constraintOutlet);
        System.out.println("TODO: save relative path to where link is stored, and MAKE IT STORE THE LINK IN THE CONFIG'S PAGES LIST");
    }
}
