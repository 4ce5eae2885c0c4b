package be.dradenia.telin.tools.configuration.gui.sidebar.tree;

import be.dradenia.telin.tools.models.crawler.treeitems.AbstractTreeItem;
import be.dradenia.telin.tools.models.crawler.treeitems.AttributeItem;
import be.dradenia.telin.tools.models.crawler.treeitems.ConfigurationItem;
import be.dradenia.telin.tools.models.crawler.treeitems.KeyItem;
import be.dradenia.telin.tools.models.crawler.treeitems.LinkedItem;
import be.dradenia.telin.tools.models.crawler.treeitems.RecordItem;

import java.util.LinkedList;

import javafx.beans.binding.Bindings;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

/**
 * Tree of a configuration. Each record shows its key, attributes, links and nested records, and
 * item values are matched by identity.
 */
public class ConfigurationTree extends TreeView<AbstractTreeItem> {

    public ConfigurationTree() {
        setMaxWidth(Double.MAX_VALUE);
        setCellFactory(new Callback<TreeView<AbstractTreeItem>, TreeCell<AbstractTreeItem>>() {
            @Override
            public TreeCell<AbstractTreeItem> call(TreeView<AbstractTreeItem> param) {
                return new TreeItemCell();
            }
        });
    }

    public ConfigurationTree(ConfigurationItem root) {
        this();

        rebuildTree(root);
    }

    public void rebuildTree(ConfigurationItem root) {
        this.setRoot(null);
        this.setRoot(new TreeItem<AbstractTreeItem>(root));
        fillUp(this.getRoot());
    }

    public void selectRoot() {
        this.getSelectionModel().select(this.getRoot());
    }

    /**
     * Children are built in a fixed order: key, attributes, links, then nested records. Only
     * records recurse, so attributes, links and keys are leaves. Every visited item is expanded.
     */
    private void fillUp(TreeItem<AbstractTreeItem> treeItem) {
        if (treeItem.getValue() instanceof RecordItem) {
            RecordItem rec = (RecordItem) treeItem.getValue();

            // The configuration root is a record but has no key row.
            if (!(treeItem.getValue() instanceof ConfigurationItem)) {
                TreeItem<AbstractTreeItem> keyItem = new TreeItem<AbstractTreeItem>(rec.getKey());
                treeItem.getChildren().add(keyItem);
                // Each key is selected as it is added. Callers that want another selection must
                // select after building, as addItemToItem does.
                this.getSelectionModel().select(keyItem);
            }

            for (AttributeItem attributeTreeItem : rec.getAttributes()) {
                TreeItem<AbstractTreeItem> ai = new TreeItem<AbstractTreeItem>(attributeTreeItem);
                treeItem.getChildren().add(ai);
            }

            for (LinkedItem recordTreeItem : rec.getLinks()) {
                TreeItem<AbstractTreeItem> recordItem = new TreeItem<AbstractTreeItem>(recordTreeItem);
                treeItem.getChildren().add(recordItem);
            }

            for (RecordItem recordTreeItem : rec.getRecords()) {
                TreeItem<AbstractTreeItem> recordItem = new TreeItem<AbstractTreeItem>(recordTreeItem);
                treeItem.getChildren().add(recordItem);
                fillUp(recordItem);
            }
        }

        // TODO Only expand records
        treeItem.setExpanded(true);
    }

    public AbstractTreeItem getSelectedItem() {
        try {
            // Returns null on any failure, including when nothing is selected.
            return this.getSelectionModel().getSelectedItem().getValue();
        } catch (Exception e) {
            // TODO Properly handle error
            return null;
        }
    }

    public void addItemToItem(AbstractTreeItem newItem, TreeItem<AbstractTreeItem> parent) {

        // Only configuration or record parents accept records, attributes or links. Any other
        // pairing throws.
        if (parent.getValue() instanceof ConfigurationItem && newItem instanceof RecordItem) {
            ((ConfigurationItem) parent.getValue()).addRecord((RecordItem) newItem);
        } else if (parent.getValue() instanceof ConfigurationItem && newItem instanceof AttributeItem) {
            ((ConfigurationItem) parent.getValue()).addAttribute((AttributeItem) newItem);
        } else if (parent.getValue() instanceof ConfigurationItem && newItem instanceof LinkedItem) {
            ((ConfigurationItem) parent.getValue()).addLink((LinkedItem) newItem);
        } else if ((parent.getValue() instanceof RecordItem) && (newItem instanceof RecordItem)) {
            ((RecordItem) parent.getValue()).addRecord((RecordItem) newItem);
        } else if ((parent.getValue() instanceof RecordItem) && (newItem instanceof AttributeItem)) {
            ((RecordItem) parent.getValue()).addAttribute((AttributeItem) newItem);
        } else if ((parent.getValue() instanceof RecordItem) && (newItem instanceof LinkedItem)) {
            ((RecordItem) parent.getValue()).addLink((LinkedItem) newItem);
        } else {
            throw new IllegalArgumentException("Passed illegal argument to addToSelected, or the currently selected tree item was not recognized.");
        }

        // The parent's subtree is rebuilt from the model instead of inserting one node, so the
        // child order matches fillUp. Old TreeItem children under this parent are discarded.
        parent.getChildren().clear();
        fillUp(parent);
        parent.setExpanded(true);
        selectItemFromChildren(parent, newItem);
    }

    /**
     * Selects the item by searching the whole tree from the root.
     * @param item The item to select.
     */
    private void selectItem(AbstractTreeItem item) {
        // TODO modify this to select element directly if possible
        // For now fall back to recursive search
        selectItemFromChildren(this.getRoot(), item);
    }
    
    private void selectItemFromChildren(TreeItem<AbstractTreeItem> tItem, AbstractTreeItem asi) {
        // Values are compared by identity and the search does not stop at a match. If an item
        // appears twice, the last one visited ends up selected.
        if (tItem.getValue() == asi) {
            this.getSelectionModel().select(tItem);
        } else {
            for (TreeItem<AbstractTreeItem> treeItem : tItem.getChildren()) {
                selectItemFromChildren(treeItem, asi);
            }
        }
    }
    
    private TreeItem<AbstractTreeItem> getTreeItem(AbstractTreeItem item) {
        // Breadth-first search by identity. Returns null when the item is not in the tree.
        LinkedList<TreeItem<AbstractTreeItem>> toCheck = new LinkedList<>();
        toCheck.add(this.getRoot());
        
        while (!toCheck.isEmpty()) {
            TreeItem<AbstractTreeItem> treeItem = toCheck.pop();
            if (treeItem.getValue() == item) {
                return treeItem;
            } else if (treeItem.getChildren() != null) {
                toCheck.addAll(treeItem.getChildren());
            }
        }
        
        return null;
    }
    
    /**
     * Should be called by an item to make sure the tree updates itself.
     * @param item The item that was updated.
     */
    public void itemUpdated(AbstractTreeItem item) {
        TreeItem<AbstractTreeItem> treeItem = getTreeItem(item);
        if (treeItem == null) {
            System.err.println("Could not find item to update in the tree...");
            return;
        }
        // Collapsing and then expanding the selected item makes the tree redraw it and its
        // children.
        selectItem(item);
        // TODO determine is this is still necessary with the new property based item updates
        ((TreeItem)this.getSelectionModel().getSelectedItem()).setExpanded(false);
        ((TreeItem)this.getSelectionModel().getSelectedItem()).setExpanded(true);
    }
    
    /**
     * Removes the item currently selected in this tree.
     * TODO actually return if an item was removed successfully as opposed to not answering at all.
     */
    public void removeSelectedItem() {
        // A selection is required, and it must have a tree parent because that node is removed
        // from the parent afterwards. The model is changed first, then the tree node is removed;
        // a key takes its whole record along, in the model and in the tree.
        TreeItem<AbstractTreeItem> selectedItem = this.getSelectionModel().getSelectedItem();
        AbstractTreeItem selectedValue = selectedItem.getValue();
        
        if (selectedValue instanceof RecordItem) {
            ((RecordItem)selectedValue).getParent().removeRecord((RecordItem)selectedValue);
        } else if (selectedValue instanceof KeyItem) {
            selectedValue.getParent().getParent().removeRecord(selectedValue.getParent());
            selectedItem = selectedItem.getParent();
        } else if (selectedValue instanceof AttributeItem) {
            selectedValue.getParent().removeAttribute((AttributeItem)selectedValue);
        } else if (selectedValue instanceof LinkedItem) {
            selectedValue.getParent().removeLink((LinkedItem)selectedValue);
        }
        
        selectedItem.getParent().getChildren().remove(selectedItem);
    }

    private class TreeItemCell extends TreeCell<AbstractTreeItem> {

        @Override
        protected void updateItem(AbstractTreeItem item, boolean empty) {
            // don't forget to unbind from previous items TODO is this really necessary ?
            this.textProperty().unbind();

            super.updateItem(item, empty);
            if (!empty && item != null) {
                // Items that fail validation are marked "(!)", as Save's message refers to them.
                this.textProperty().bind(item.isValid().isEmpty() ? item.textProperty() : Bindings.concat(item.textProperty(), " (!)"));
            } else {
                // Empty cells are cleared explicitly because unbinding keeps the last text.
                setText(null);
                setGraphic(null);
            }
        }
    }
}
