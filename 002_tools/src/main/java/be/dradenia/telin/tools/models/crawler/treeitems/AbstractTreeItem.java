package be.dradenia.telin.tools.models.crawler.treeitems;

import be.dradenia.telin.tools.validation.FailedValidation;
import be.dradenia.telin.tools.validation.Validation;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

/**
 * This class represents an item in a TreeView.
 *
 * @see      RecordItem
 */
public abstract class AbstractTreeItem implements Validation {

  /**
   * The unique identifier of this AbstractTreeItem.
   */
  private StringProperty id;

  /**
   * The parent of this AbstractTreeItem.
   */
  private RecordItem parent = null;

  /**
   * Creates a new empty AbstractTreeItem.
   */
  public AbstractTreeItem() {
    // The id property exists from construction, so id() and getId() never need a null check,
    // though the value itself starts as null.
    id = new SimpleStringProperty();
  }

  /**
   * Creates a copy of the specified AbstractTreeItem.
   *
   * @param toCopy the AbstractTreeItem to copy
   */
  public AbstractTreeItem(AbstractTreeItem toCopy) {
    // Only the id is copied; the parent stays null, so a copy starts detached until a RecordItem
    // adds it.
    id = new SimpleStringProperty(toCopy.getId());
  }

  /**
   * Returns the text display property so this TreeItem can be added to a TreeView.
   *
   * @return the text display property
   */
  public abstract ObservableValue<String> textProperty();

  /**
   * Returns true if this AbstractTreeItem has no child elements.
   *
   * @return true if and only if this AbstractTreeItem has no child elements
   */
  public abstract boolean isLeaf();

  /**
   * Returns the string property with which this AbstractTreeItem's id is held.
   *
   * @return the string property with which this AbstractTreeItem's id is held
   */
  public StringProperty id() {
    // Callers may bind to or listen on this property; setId leaves a bound value alone.
    return id;
  }

  /**
   * Returns the id of this AbstractTreeItem.
   *
   * @return the id of this AbstractTreeItem
   */
  public String getId() {
    return id.getValue();
  }

  /**
   * Sets the id of this AbstractTreeItem to the specified value.
   *
   * @param id the id to assign to this AbstractTreeItem
   */
  public void setId(String id) {
    // While the property is bound, the new value is silently ignored rather than rejected.
    if (!this.id.isBound()) {
      this.id.setValue(id);
    }
  }

  /**
   * Returns the parent of this AbstractTreeItem.
   *
   * @return the parent of this AbstractTreeItem
   */
  public RecordItem getParent() {
    return parent;
  }

  /**
   * Sets the parent of this AbstractTreeItem to the specified AbstractTreeItem.
   *
   * @param parent the AbstractTreeItem to make the parent of this AbstractTreeItem
   */
  public void setParent(RecordItem parent) {
    this.parent = parent;
  }

  /**
   * Returns true if and only if there is a parent assigned to this AbstractTreeItem.
   *
   * @return true if and only if there is a parent assigned to this AbstractTreeItem
   */
  public boolean hasParent() {
    return parent != null;
  }

  /**
   * Returns a list of FailedValidation if the id of this AbstractTreeItem is invalid.
   *
   * @return a list of FailedValidation if the id of this AbstractTreeItem is invalid
   */
  @Override
  public List<FailedValidation> isValid() {
    List<FailedValidation> result = new ArrayList<>();
    // getValueSafe() turns a null value into "", so a null id and an empty id both fail here.
    if (id == null || id.getValueSafe().isEmpty()) {
      result.add(new FailedValidation("TreeItem is missing an id."));
    }
    return result;
  }
}
