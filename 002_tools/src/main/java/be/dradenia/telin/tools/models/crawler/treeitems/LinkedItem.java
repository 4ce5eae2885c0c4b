package be.dradenia.telin.tools.models.crawler.treeitems;

import be.dradenia.telin.tools.configuration.model.SelectedElement;
import be.dradenia.telin.tools.models.crawler.Configuration;
import be.dradenia.telin.tools.validation.FailedValidation;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

/**
 * This class represents a LinkTreeItem.
 *
 * @see      RecordItem
 */
public class LinkedItem extends LocationItem {

  /**
   * The reference to the child Configuration.
   */
  private Configuration configuration;

  /**
   * The constraint to this LinkTreeItem.
   */
  private final StringProperty constraintProperty;

  /**
   * Creates a new empty LinkTreeItem.
   */
  public LinkedItem() {
    // No configuration is set yet, so isValid() reports this link until setConfiguration is
    // called.
    constraintProperty = new SimpleStringProperty();
  }

  /**
   * Creates a copy of the specified LinkTreeItem.
   *
   * @param toCopy the LinkTreeItem to copy
   */
  public LinkedItem(LinkedItem toCopy) {
    super(toCopy);
    // The copy refers to the same Configuration object as the original; it is not duplicated.
    this.configuration = toCopy.getConfiguration();
    // The constraint value goes into a new property, so later edits on one item do not reach the
    // other.
    constraintProperty = new SimpleStringProperty(toCopy.getConstraint());
  }

  /**
   * Returns the child Configuration object of this LinkTreeItem.
   *
   * @return the child Configuration object of this LinkTreeItem
   */
  public Configuration getConfiguration() {
    return configuration;
  }

  /**
   * Sets the child Configuration object of this LinkTreeItem.
   *
   * @param configuration specifies the Configuration to assign to this LinkTreeItem
   */
  public void setConfiguration(Configuration configuration) {
    // Null is accepted here and only reported later by isValid().
    this.configuration = configuration;
  }

  /**
   * Returns the constraint property of this LinkTreeItem.
   *
   * @return the constraint property of this LinkTreeItem
   */
  public StringProperty constraintProperty() {
    return constraintProperty;
  }

  /**
   * Returns the constraint of this LinkTreeItem.
   *
   * @return the constraint of this LinkTreeItem
   */
  public String getConstraint() {
    return constraintProperty.getValue();
  }

  /**
   * Sets the constraint of this LinkTreeItem to the specified value.
   *
   * @param constraint the new constraint of this LinkTreeItem
   */
  public void setConstraint(String constraint) {
    this.constraintProperty.setValue(constraint);
  }

  /**
   * Returns the String representation of this LinkTreeItem.
   *
   * @return the String representation of this LinkTreeItem
   */
  @Override
  public String toString() {
    return "Link: " + getId();
  }

  /**
   * Returns the Style of this LinkTreeItem.
   *
   * @return the Style of this LinkTreeItem
   */
  @Override
  public SelectedElement.Style getStyle() {
    return SelectedElement.Style.LINK;
  }

  /**
   * Returns a list of all possible validation failures, see AbstractTreeItem
   *
   * @return a list of all possible validation failures
   */
  @Override
  public List<FailedValidation> isValid() {
    // The id and location checks of LocationItem come first (a link without a location cannot be
    // stored), then the configuration.
    List<FailedValidation> result = new ArrayList<>(super.isValid());
    if (configuration == null) {
      result.add(new FailedValidation("Link \"" + getId() + "\" is not linked to a configuration."));
    }
    return result;
  }

  /**
   * Always returns true as an LinkTreeItem has no child elements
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
    // Each call builds a new binding that follows later id changes.
    return Bindings.concat("Link: ", id());
  }

  /**
   * Returns true if and only if the parent of this LinkTreeItem is the root element.
   *
   * @return true if and only if the parent is the root element
   */
  @Override
  public boolean isAbsolute() {
    // Requires a parent; a detached link throws NullPointerException here.
    return getParent().isConfiguration();
  }

  /**
   * Returns the KeyTreeItem linked to the parent
   *
   * @return the KeyTreeItem linked to the parent
   */
  @Override
  public KeyItem getParentKey() {
    // Returns the key of the record that directly holds this link, so it also needs a parent.
    return getParent().getKey();
  }

}
