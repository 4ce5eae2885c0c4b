package be.dradenia.telin.tools.configuration.gui.sidebar.tree.detailpanels;

import be.dradenia.telin.tools.configuration.gui.browser.BrowserController;
import be.dradenia.telin.tools.models.crawler.treeitems.AbstractTreeItem;
import be.dradenia.telin.tools.models.crawler.treeitems.AttributeItem;
import be.dradenia.telin.tools.models.crawler.treeitems.ConfigurationItem;
import be.dradenia.telin.tools.models.crawler.treeitems.LinkedItem;
import be.dradenia.telin.tools.models.crawler.treeitems.RecordItem;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;

/** A detail panel controller controls the detailed view for a single item. This controller can display different views depending on the item that is being edited.
 */
public class DetailPanelController extends BorderPane implements ChangeListener<TreeItem<AbstractTreeItem>>{
    private final BrowserController browser;
    private final TrainDetailPanelDelegate delegate;
    
    /**
     * Create a new detail panel controller for a browser.
     * @param browser The browser in which a detail can be shown.
     * @param delegate The delegate passed on to the training detail panels.
     */
    public DetailPanelController(final BrowserController browser, TrainDetailPanelDelegate delegate){
        super();
        this.browser = browser;
        this.delegate = delegate;
        
        // TODO: move this to css !!
        this.setPrefWidth(400);
        this.setMaxWidth(Double.MAX_VALUE);
    }
    
    /**
     * Swaps the detail panel on each tree selection change, choosing the panel class from the
     * item's type. A null selection, or an item of another type such as a LocationItem, only
     * clears the old panel.
     */
    @Override
    public void changed(ObservableValue<? extends TreeItem<AbstractTreeItem>> ov, TreeItem<AbstractTreeItem> oldValue, TreeItem<AbstractTreeItem> newValue) {
        this.getChildren().clear();
        AbstractDetailPanel aep = null;
        if(newValue != null){
            if(newValue.getValue() instanceof ConfigurationItem){
                aep = new ConfigurationItemDetailPanel((ConfigurationItem)newValue.getValue());
            }else if(newValue.getValue() instanceof RecordItem){
                aep = new RecordItemDetailPanel((RecordItem)newValue.getValue());
            }else if(newValue.getValue() instanceof AttributeItem){
                // Only the training panels get the browser and the delegate; the configuration and
                // record panels do not use them.
                aep = new AttributeItemDetailPanel((AttributeItem)newValue.getValue(), browser, delegate);
            }else if(newValue.getValue() instanceof LinkedItem){
                aep = new LinkedItemDetailPanel((LinkedItem)newValue.getValue(), browser, delegate);
            }
        }
        if(aep != null){
            BorderPane.setMargin(aep, new Insets(5));
            this.setCenter(aep);
            // Focus is requested after setCenter, once the panel is in the scene, so it lands on
            // the new name field.
            aep.electFirstResponder();
        }
    }
}
