package be.dradenia.telin.tools.models.crawler.treeitems;

import be.dradenia.telin.tools.configuration.model.SelectedElement;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;

/**
 * This class represents a KeyTreeItem.
 */
public class KeyItem extends AttributeItem {

  /**
   * Creates a new empty KeyTreeItem
   */
  public KeyItem() {
    super();
  }

  /**
   * Creates a copy of the specified KeyTreeItem.
   *
   * @param copy the KeyTreeItem to copy
   */
  public KeyItem(KeyItem copy) {
    super(copy);
  }

  /**
   * Returns true if the parent record has no parent or is an immediate child of the root element.
   *
   * @return true if the parent record has no parent or is an immediate child of the root element
   */
  @Override
  public boolean isAbsolute() {
    // The parent is the record that owns this key, so the check looks one level higher than for
    // attributes: true when that record sits directly under the root or has no parent at all.
    if (getParent().hasParent()) {
      return getParent().getParent().isConfiguration();
    }
    return true;
  }

  /**
   * Returns true as this is a KeyTreeItem.
   *
   * @return true
   */
  @Override
  public boolean isKey() {
    return true;
  }

  /**
   * Returns the parent KeyTreeItem.
   *
   * @return the parent KeyTreeItem
   */
  @Override
  public KeyItem getParentKey() {
    // Null when the owning record has no parent, as for the key of the configuration root itself.
    if (getParent().hasParent()) {
      return getParent().getParent().getKey();
    }
    return null;
  }

  /**
   * Returns the text display property so this TreeItem can be added to a TreeView.
   *
   * @return the text display property
   */
  @Override
  public ObservableValue<String> textProperty() {
    return Bindings.concat("Key: ", id());
  }

  /**
   * Returns the Style of this KeyTreeItem.
   *
   * @return the Style of this KeyTreeItem
   */
  @Override
  public SelectedElement.Style getStyle() {
    return SelectedElement.Style.RECORD;
  }
}
