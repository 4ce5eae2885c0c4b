package be.dradenia.telin.tools.configuration.gui.sidebar.tree.detailpanels;

import be.dradenia.telin.tools.models.crawler.treeitems.ConfigurationItem;

public class ConfigurationItemDetailPanel extends AbstractDetailPanel {
    /**
     * Creates a {@link AbstractDetailPanel} subclass for a {@link ConfigurationItem}.
     * @param configItem The item for which to create a detail panel.
     */
    public ConfigurationItemDetailPanel(ConfigurationItem configItem){
        super(configItem);
        // Removes the name label and field added by the base class, so a configuration item shows
        // an empty panel; its name is edited in the editor's name field.
        this.getChildren().clear();
    }
}
