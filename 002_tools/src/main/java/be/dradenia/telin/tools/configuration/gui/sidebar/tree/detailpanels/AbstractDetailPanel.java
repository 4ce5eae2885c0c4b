package be.dradenia.telin.tools.configuration.gui.sidebar.tree.detailpanels;

import be.dradenia.telin.tools.models.crawler.treeitems.AbstractTreeItem;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * Base for all detail panels: a prompt label and a text field that edits the item's id.
 */
public abstract class AbstractDetailPanel extends VBox {
    private final TextField idOutlet;
    private final AbstractTreeItem item;
    /**
     * Creates a new {@link AbstractDetailPanel} subclass belonging to a detail item.
     * @param item The item for which a detail panel will be shown.
     */
    public AbstractDetailPanel(AbstractTreeItem item){
        super();
        this.item = item;
        
        Label name = new Label("Specify a name.");
        name.setMaxWidth(Double.MAX_VALUE);
        name.setTextAlignment(TextAlignment.CENTER);
        
        this.idOutlet = new TextField(item.getId());
        // The binding is two-way: the id follows every keystroke, and the field follows the id, so
        // an id bound elsewhere (the configuration's name field) keeps its own binding.
        idOutlet.textProperty().bindBidirectional(item.id());
        
        this.setMaxWidth(Double.MAX_VALUE);
        this.setSpacing(5);
        this.getChildren().addAll(name, idOutlet);
    }
    
    public AbstractTreeItem getItem(){
        return this.item;
    }
    
    /**
     * Moves focus to the name field; DetailPanelController calls this once the panel has been
     * placed.
     */
    public void electFirstResponder(){
        this.idOutlet.requestFocus();
    }
}
