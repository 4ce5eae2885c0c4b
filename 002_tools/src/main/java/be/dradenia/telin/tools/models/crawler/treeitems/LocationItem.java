package be.dradenia.telin.tools.models.crawler.treeitems;

import be.dradenia.telin.tools.configuration.model.SelectedElement;
import be.dradenia.telin.tools.validation.FailedValidation;
import be.dradenia.telin.xpath.XPathWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * This abstract class represents a tree item with a location, it is specialised
 * by the KeyTreeItem, AttributeTreeItem and LinkTreeItem.
 *
 * @see      KeyItem
 * @see      AttributeItem
 * @see      LinkedItem
 */
public abstract class LocationItem extends AbstractTreeItem {

  /**
   * The XPath location of the content of this LocationTreeItem.
   */
  private XPathWrapper location;

  /**
   * The absolute XPath location of the content of this LocationTreeItem.
   */
  private XPathWrapper absoluteLocation;

  /**
   * If true to location is artificially made, to demarcate the section in which a record can be found.
   */
  private boolean extrapolated;

  /**
   * Creates a new empty LocationTreeItem.
   */
  public LocationItem() {
    // Both locations start unset, so isValid() reports both until they are assigned.
    location = null;
    absoluteLocation = null;
    extrapolated = false;
  }

  /**
   * Creates a copy of the specified LocationTreeItem.
   *
   * @param toCopy the LocationTreeItem to copy
   */
  public LocationItem(LocationItem toCopy) {
    super(toCopy);
    // Each non-null location is wrapped in a new XPathWrapper, so the copy does not hold the same
    // wrapper objects as the original.
    location = toCopy.getLocation() == null ? null : new XPathWrapper(toCopy.getLocation());
    absoluteLocation = toCopy.getAbsoluteLocation() == null ? null : new XPathWrapper(toCopy.getAbsoluteLocation());
    extrapolated = toCopy.isExtrapolated();
  }

  /**
   * Sets the location of this LocationTreeItem to the specified location.
   *
   * @param location the location to assign to this LocationTreeItem
   */
  public void setLocation(XPathWrapper location) {
    // Null is accepted and makes hasLocation() return false.
    this.location = location;
  }

  /**
   * Returns the location of this LocationTreeItem.
   *
   * @return the location of this LocationTreeItem
   */
  public XPathWrapper getLocation() {
    return location;
  }

  /**
   * Sets the absoluteLocation of this LocationTreeItem to the specified location.
   *
   * @param absoluteLocation the absoluteLocation to assign to this LocationTreeItem
   */
  public void setAbsoluteLocation(XPathWrapper absoluteLocation) {
    // Set independently of location; hasLocation() does not look at this field.
    this.absoluteLocation = absoluteLocation;
  }

  /**
   * Returns the  absolute location of this LocationTreeItem.
   *
   * @return the absolute location of this LocationTreeItem
   */
  public XPathWrapper getAbsoluteLocation() {
    return absoluteLocation;
  }

  /**
   * Returns true if and only if the location is assigned to this LocationTreeItem.
   *
   * @return true if and only if the location is assigned to this LocationTreeItem
   */
  public boolean hasLocation() {
    // Looks only at location, not at absoluteLocation.
    return location != null;
  }

  /**
   * Returns the extrapolated value of this LocationTreeItem.
   *
   * @return the extrapolated value of this LocationTreeItem
   */
  public boolean isExtrapolated() {
    return extrapolated;
  }

  /**
   * Sets the extrapolated value of this LocationTreeItem to the specified value.
   *
   * @param extrapolated the extrapolated value to assign to this LocationTreeItem
   */
  public void setExtrapolated(boolean extrapolated) {
    // Marks the location as one made to demarcate where a record is found, not one picked
    // directly.
    this.extrapolated = extrapolated;
  }

  /**
   * Returns true if and only if this LocationTreeItem is an immediate child of the root element.
   *
   * @return true if and only if this LocationTreeItem is an immediate child of the root element
   */
  public abstract boolean isAbsolute();

  /**
   * Returns the linked KeyTreeItem with the parent RecordTreeItem, this does not need to be the RecordTreeItem of the
   * direct parent.
   *
   * @return the linked KeyTreeItem
   */
  public abstract KeyItem getParentKey();

  /**
   * Returns the Style of this LocationTreeItem.
   *
   * @return the Style of this LocationTreeItem
   */
  public abstract SelectedElement.Style getStyle();

  /**
   * Returns a list of all possible validation failures, see AbstractTreeItem
   *
   * @return a list of all possible validation failures
   */
  @Override
  public List<FailedValidation> isValid() {
    // Starts from the id check of AbstractTreeItem and adds one failure per missing location, so
    // an item with no id and no locations yields three failures.
    List<FailedValidation> result = new ArrayList<>(super.isValid());
    if (location == null) {
      result.add(new FailedValidation("TreeItem \"" + getId() + "\" has no location."));
    }
    if (absoluteLocation == null) {
      result.add(new FailedValidation("TreeItem \"" + getId() + "\" has no absolute location."));
    }
    return result;
  }
}
