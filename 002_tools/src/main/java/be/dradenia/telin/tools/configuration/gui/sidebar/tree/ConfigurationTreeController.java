/*
 * Builds the configuration editor's sidebar: the tree sits in the top half of a grid and a
 * scrollable detail panel sits in the bottom half. Each change of tree selection reaches two
 * listeners. One rebuilds the action bar under the tree and asks the browser to show the selected
 * item's page elements. The other is the DetailPanelController, which swaps in an editor for the
 * item. The add buttons insert new items relative to the selection. The controller also acts as
 * the training panels' delegate, so they can ask it to redisplay the selection in the browser.
 */
package be.dradenia.telin.tools.configuration.gui.sidebar.tree;

import be.dradenia.telin.tools.configuration.gui.browser.BrowserController;
import be.dradenia.telin.tools.configuration.gui.sidebar.tree.detailpanels.DetailPanelController;
import be.dradenia.telin.tools.configuration.gui.sidebar.tree.detailpanels.TrainDetailPanelDelegate;
import be.dradenia.telin.tools.models.crawler.Configuration;
import be.dradenia.telin.tools.models.crawler.treeitems.AbstractTreeItem;
import be.dradenia.telin.tools.models.crawler.treeitems.AttributeItem;
import be.dradenia.telin.tools.models.crawler.treeitems.ConfigurationItem;
import be.dradenia.telin.tools.models.crawler.treeitems.LinkedItem;
import be.dradenia.telin.tools.models.crawler.treeitems.LocationItem;
import be.dradenia.telin.tools.models.crawler.treeitems.RecordItem;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;

/** Controller for the configuration tree.
 */
public class ConfigurationTreeController extends BorderPane implements TrainDetailPanelDelegate{
    /** Outlet for the add record button.
     */
    private final Button addRecordButton, 
    /** Outlet for the add attribute button.
     */            addAttributeButton,
    /** Outlet for the add link button.
     */            addLinkButton , 
    /** Outlet for the delete button.
     */            delButton;
    
    /** Outlet for the bottom container (holds the action buttons).
     */
    private final BorderPane botContainer;
    
    /** Outlet for the tree.
     */
    private ConfigurationTree tree;
    
    /** Controller for the browser that displays the current page that is being trained.
     */
    private final BrowserController browserController;
    
    /** Creates a new configuration tree controller, with options set.
     * @param configurationTree the tree to show in the configuration tree controller
     * @param browserController the browser in which the selected elements are shown
     */
    public ConfigurationTreeController(final ConfigurationTree configurationTree, BrowserController browserController){
        // First, set the given tree.
        this.tree = configurationTree;
        // Kept so that showSelected can clear the browser's node selection and highlight elements;
        // it is also handed to the detail panel controller.
        this.browserController = browserController;
        
        // Layout the controller in a grid: the tree on top, the detail panel below, each taking half of the height.
        GridPane contents = new GridPane();
        // The two rows split the height 50/50 and the single column takes the full width, so the
        // tree and the detail panel always get equal halves.
        RowConstraints rc1 = new RowConstraints(); rc1.setPercentHeight(50);
        RowConstraints rc2 = new RowConstraints(); rc2.setPercentHeight(50);
        ColumnConstraints cc1 = new ColumnConstraints(); cc1.setPercentWidth(100);
        contents.getRowConstraints().addAll(rc1, rc2);
        contents.getColumnConstraints().add(cc1);
        
        BorderPane treeContainer = new BorderPane();
        // Create buttons for the tree
        delButton = new Button("delete");
        // Deleting acts on whatever the tree currently has selected; the button is only placed in
        // the bar for non-configuration items.
        this.delButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                tree.removeSelectedItem();
            }
        });
        
        addRecordButton = new Button("+ record");
        this.addRecordButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Where the new record goes depends on the selected item's type; for any other
                // type, the record is created and then dropped.
                RecordItem rti = new RecordItem();
                // TODO: just check if the delegate can createrecorditem
                if(tree.getSelectedItem() instanceof ConfigurationItem){
                    // Under a ConfigurationItem the record is added directly to the selected tree
                    // node, and no model parent is set.
                    tree.addItemToItem(rti, tree.getSelectionModel().getSelectedItem());
                }
                else if(tree.getSelectedItem() instanceof RecordItem){
                    // Under a RecordItem the new record becomes a child of that record, both in
                    // the model (setParent) and in the tree node.
                    rti.setParent((RecordItem)tree.getSelectedItem());
                    tree.addItemToItem(rti, tree.getSelectionModel().getSelectedItem());
                }
                else if(tree.getSelectedItem() instanceof LocationItem){
                    // Under a LocationItem the new record becomes a sibling: if record R holds
                    // location L, selecting L and pressing "+ record" adds the new record under R,
                    // not under L.
                    rti.setParent(tree.getSelectedItem().getParent());
                    tree.addItemToItem(rti, tree.getSelectionModel().getSelectedItem().getParent());
                }
            }
        });
        
        addAttributeButton = new Button("+ attr");
        this.addAttributeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Same placement rules as the record button: a child of a configuration or record,
                // and a sibling of a selected location.
                AttributeItem ati = new AttributeItem();
                if(tree.getSelectedItem() instanceof ConfigurationItem){
                    tree.addItemToItem(ati, tree.getSelectionModel().getSelectedItem());
                }
                else if(tree.getSelectedItem() instanceof RecordItem){
                    ati.setParent((RecordItem)tree.getSelectedItem());
                    tree.addItemToItem(ati, tree.getSelectionModel().getSelectedItem());
                }
                else if(tree.getSelectedItem() instanceof LocationItem){
                    ati.setParent(tree.getSelectedItem().getParent());
                    tree.addItemToItem(ati, tree.getSelectionModel().getSelectedItem().getParent());
                }
            }
        });
        
        addLinkButton = new Button("+ link");
        this.addLinkButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Same placement rules as the other add buttons, applied to a new link item.
                LinkedItem lti = new LinkedItem();
                if(tree.getSelectedItem() instanceof ConfigurationItem){
                    tree.addItemToItem(lti, tree.getSelectionModel().getSelectedItem());
                }
                else if(tree.getSelectedItem() instanceof RecordItem){
                    lti.setParent((RecordItem)tree.getSelectedItem());
                    tree.addItemToItem(lti, tree.getSelectionModel().getSelectedItem());
                }
                else if(tree.getSelectedItem() instanceof LocationItem){
                    lti.setParent(tree.getSelectedItem().getParent());
                    tree.addItemToItem(lti, tree.getSelectionModel().getSelectedItem().getParent());
                }
            }
        });
        
        // The bottom container now contains nothing.
        this.botContainer = new BorderPane();
        // The 5-pixel margin keeps the buttons off the tree's edge.
        BorderPane.setMargin(this.botContainer, new Insets(5));
        
        // We're now going to add the tree and bottom container, making the container's dependent on whether or not an item is selected and adding the buttons to the tree content.
        treeContainer.setBottom(this.botContainer);
        // The tree fills the space left above the button bar.
        treeContainer.setCenter(tree);
        treeContainer.setMaxWidth(Double.MAX_VALUE);
        
        // Rebuilds the action bar on every selection change. When the selection becomes null the
        // bar keeps its previous buttons.
        tree.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TreeItem<AbstractTreeItem>>(){
            @Override
            public void changed(ObservableValue<? extends TreeItem<AbstractTreeItem>> ov, TreeItem<AbstractTreeItem> oldValue, TreeItem<AbstractTreeItem> selected){
                if(selected != null){
                    List<Button> toShow = new ArrayList<>();
                    // The three add buttons appear only for RecordItem or LocationItem instances;
                    // any other item gets no add buttons.
                    if(selected.getValue() instanceof RecordItem || selected.getValue() instanceof LocationItem){
                        toShow.add(addAttributeButton);
                        toShow.add(addRecordButton);
                        toShow.add(addLinkButton);
                    }
                    // A ConfigurationItem gets no delete button, so it cannot be removed from this
                    // bar. Every other item type gets one.
                    if(selected.getValue() instanceof ConfigurationItem){
                        botContainer.setRight(null);
                    }else{
                        botContainer.setRight(delButton);
                    }
                    // A new HBox is built for each selection and replaces the previous one, so
                    // stale buttons never pile up.
                    HBox botBox = new HBox(5);
                    botBox.setAlignment(Pos.CENTER_LEFT);
                    botBox.setMaxWidth(Double.MAX_VALUE);
                    botBox.getChildren().addAll(toShow);
                    botContainer.setLeft(botBox);
                    // Keeps the browser's highlighting in step with the new selection.
                    showSelected();
                }
            }
        });
            
        contents.add(treeContainer, 0, 0);
        
        // The detail panel is wrapped in a scroll pane because editors such as the attribute panel
        // can be taller than half the sidebar.
        ScrollPane dpcsp = new ScrollPane();
        // Passing this as the delegate lets the training panels call back into
        // requestShowSelection.
        DetailPanelController dpc = new DetailPanelController(browserController, this);
        tree.getSelectionModel().selectedItemProperty().addListener(dpc);
        
       dpcsp.setContent(dpc);
       dpcsp.setMaxWidth(Double.MAX_VALUE);
       contents.add(dpcsp, 0, 1);
        
        // Runs only after both selection listeners are registered, so the initial selection fills
        // the button bar, the browser highlighting and the detail panel.
        tree.selectRoot();
        
        contents.setMaxWidth(Double.MAX_VALUE);
        this.setCenter(contents);
        this.setMaxWidth(Double.MAX_VALUE);
    }
    
    /**
     * Replaces the tree contents with the given configuration's data structure.
     */
    public void loadModel(Configuration configuration){
        this.tree.rebuildTree(configuration.getDataStructure());
    }
    
    
    /**
     * Clears the browser's node selection in both forms first, so items that are not locations
     * leave nothing highlighted. Only a LocationItem has its elements shown.
     */
    public void showSelected(){
        // clear the current selection
        this.browserController.getNodeSelection().clear();
        this.browserController.getNodeSelection().clearSelection();
        
        if(tree.getSelectedItem() != null && tree.getSelectedItem() instanceof LocationItem){
            // show all elements now
            this.browserController.showElements((LocationItem)tree.getSelectedItem());
        }
    }
    
    /**
     * Called by training detail panels; the work goes through showSelected, so the browser is
     * cleared and redrawn the same way as on a selection change.
     */
    @Override
    public void requestShowSelection(){
        this.showSelected();
    }
}
