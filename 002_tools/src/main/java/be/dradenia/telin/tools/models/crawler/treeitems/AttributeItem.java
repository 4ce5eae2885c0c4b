package be.dradenia.telin.tools.models.crawler.treeitems;

import be.dradenia.telin.tools.configuration.model.SelectedElement;
import be.dradenia.telin.tools.database.DBAttribute;
import be.dradenia.telin.tools.extraction.attribute.Extractor;
import be.dradenia.telin.tools.extraction.attribute.TextExtractor;
import be.dradenia.telin.tools.validation.FailedValidation;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

/**
 * This class represents an AttributeTreeItem.
 *
 * @see      RecordItem
 */
public class AttributeItem extends LocationItem {

  /**
   * The table and column of the database.
   */
  private final StringProperty table, column;

  /**
   * The Extractor of this AttributeTreeItem.
   */
  private Extractor extractor;

  /**
   * Creates a new empty AttributeTreeItem.
   */
  public AttributeItem() {
    table = new SimpleStringProperty();
    column = new SimpleStringProperty();
    // A new attribute extracts text by default, so the extractor is never null after construction.
    extractor = new TextExtractor();
  }

  /**
   * Creates a copy of the specified AttributeTreeItem.
   *
   * @param toCopy the AttributeTreeItem to copy
   */
  public AttributeItem(AttributeItem toCopy) {
    super(toCopy);
    table = new SimpleStringProperty(toCopy.getTable());
    column = new SimpleStringProperty(toCopy.getColumn());
    // The extractor is obtained through its copy() instead of sharing the original's reference.
    extractor = toCopy.getExtractor().copy();
  }

  /**
   * Returns the extractor of this AttributeTreeItem.
   *
   * @return the extractor of this AttributeTreeItem
   */
  public Extractor getExtractor() {
    return extractor;
  }

  /**
   * Sets the extractor of this AttributeTreeItem to the specified extractor.
   *
   * @param extractor the extractor to assign to this AttributeTreeItem
   */
  public void setExtractor(Extractor extractor) {
    // Null is rejected so that isValid() can call the extractor without a check.
    if (extractor == null) {
      throw new RuntimeException("Invalid extractor value (null) assigned to AttributeItem");
    }
    this.extractor = extractor;
  }

  /**
   * Returns the destination of the data of this AttributeTreeItem.
   *
   * @return the destination of the data of this AttributeTreeItem
   */
  public DBAttribute getDestination() {
    // A new DBAttribute is built on each call from the current values; either part may be null,
    // see hasDestination().
    return new DBAttribute(table.getValue(), column.getValue());
  }

  /**
   * Returns the table property of this AttributeTreeItem.
   *
   * @return the table property of this AttributeTreeItem
   */
  public StringProperty tableProperty() {
    return table;
  }

  /**
   * Returns the column property of this AttributeTreeItem.
   *
   * @return the column property of this AttributeTreeItem
   */
  public StringProperty columnProperty() {
    return column;
  }

  /**
   * Returns true if and only if there is a table and a column set for this AttributeTreeItem.
   *
   * @return true if and only if there is a table and a column set for this AttributeTreeItem
   */
  public boolean hasDestination() {
    // Only null counts as unset; an empty table or column name still counts as a destination.
    return table.getValue() != null && column.getValue() != null;
  }

  /**
   * Returns the extractor type of this AttributeTreeItem, or 0 if there is no extractor.
   *
   * @return the extractor type is this AttributeTreeItem
   */
  public int getExtractorType() {
    return extractor == null ? 0 : extractor.getType();
  }

  /**
   * Returns false.
   *
   * @return false
   */
  public boolean isKey() {
    return false;
  }

  /**
   * Sets the table of this AttributeTreeItem to the specified string.
   *
   * @param table the table name to set
   */
  public void setTable(String table) {
    this.table.setValue(table);
  }

  /**
   * Sets the column of this AttributeTreeItem to the specified value.
   *
   * @param column the column name to set
   */
  public void setColumn(String column) {
    this.column.setValue(column);
  }

  /**
   * Returns the table name of this AttributeTreeItem.
   *
   * @return the table name of this AttributeTreeItem
   */
  public String getTable() {
    return table.getValue();
  }

  /**
   * Returns the column name of this AttributeTreeItem.
   *
   * @return the column name of this AttributeTreeItem
   */
  public String getColumn() {
    return column.getValue();
  }

  /**
   * Returns the String representation of this AttributeTreeItem.
   *
   * @return the String representation of this AttributeTreeItem
   */
  @Override
  public String toString() {
    return "Attribute: " + getId();
  }

  /**
   * Returns the Style of this AttributeTreeItem.
   *
   * @return the Style of this AttributeTreeItem
   */
  @Override
  public SelectedElement.Style getStyle() {
    return SelectedElement.Style.ATTRIBUTE;
  }

  /**
   * Returns a list of all possible validation failures, see AbstractTreeItem
   *
   * @return a list of all possible validation failures
   */
  @Override
  public List<FailedValidation> isValid() {
    // The id and location checks of LocationItem come first (an item without a location cannot be
    // stored), then the destination and the extractor.
    List<FailedValidation> result = new ArrayList<>(super.isValid());
    if (!hasDestination()) {
      result.add(new FailedValidation("Attribute \"" + getId() + "\" has no destination."));
    }
    result.addAll(extractor.isValid());
    return result;
  }

  /**
   * Always returns true as an AttributeTreeItem has no child elements
   *
   * @return true
   */
  @Override
  public boolean isLeaf() {
    return true;
  }

  /**
   * Returns the text display property so this TreeItem can be added to a TreeView.
   *
   * @return the text display property
   */
  @Override
  public ObservableValue<String> textProperty() {
    // Each call builds a new binding that follows later id changes, e.g. id "title" shows as
    // "Attribute: title".
    return Bindings.concat("Attribute: ", id());
  }

  /**
   * Returns true if and only if the parent of this AttributeTreeItem is the root element.
   *
   * @return true if and only if the parent is the root element
   */
  @Override
  public boolean isAbsolute() {
    // Requires a parent; on a detached item getParent() is null and this throws
    // NullPointerException.
    return getParent().isConfiguration();
  }

  /**
   * Returns the KeyTreeItem linked to the parent
   *
   * @return the KeyTreeItem linked to the parent
   */
  @Override
  public KeyItem getParentKey() {
    // Returns the key of the record that directly holds this attribute, so it also needs a parent.
    return getParent().getKey();
  }
}
