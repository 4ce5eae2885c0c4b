package be.dradenia.telin.tools.models.crawler.treeitems;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

/**
 * This class represents the root of a configuration.
 *
 * @see      RecordItem
 */
public class ConfigurationItem extends RecordItem {

  /**
   * Creates a new empty ConfigurationTreeItem.
   */
  public ConfigurationItem() {
    super();
  }

  /**
   * Creates a new ConfigurationTreeItem with the specified id.
   *
   * @param id the id of the new ConfigurationTreeItem
   */
  public ConfigurationItem(String id) {
    this();
    // setId leaves the value unchanged if the id property is bound.
    setId(id);
  }

  /**
   * Creates a copy of specified ConfigurationTreeItem.
   *
   * @param toCopy the ConfigurationTreeItem to copy
   */
  public ConfigurationItem(ConfigurationItem toCopy) {
    super(toCopy);
    setId(toCopy.getId());
    // A copied root never keeps a parent, so it stays the top of its own tree.
    setParent(null);
  }

  /**
   * Returns the String representation of this ConfigurationTreeItem.
   *
   * @return the String representation of this ConfigurationTreeItem
   */
  @Override
  public String toString() {
    return "Configuration";
  }

  /**
   * Returns the text display property so this TreeItem can be added to a TreeView.
   *
   * @return the text display property
   */
  @Override
  public ObservableValue<String> textProperty() {
    // Unlike the other items, this label is constant and does not follow the id.
    return new SimpleStringProperty("Configuration");
  }

  /**
   * Always returns true as a ConfigurationTreeItem is the root element.
   *
   * @return true
   */
  @Override
  public boolean isConfiguration() {
    return true;
  }
}
