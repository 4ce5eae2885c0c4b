package be.dradenia.telin.tools.models.crawler.treeitems;

import be.dradenia.telin.tools.filters.FilterBuilder;
import be.dradenia.telin.tools.filters.FilterComposition;
import be.dradenia.telin.tools.validation.FailedValidation;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;

/**
 * This class represents a RecordTreeItem.
 *
 * @see      LinkedItem
 * @see      AttributeItem
 * @see      KeyItem
 * @see      ConfigurationItem
 */
public class RecordItem extends AbstractTreeItem implements FilterBuilder.CreateFilterDataSource {

  /**
   * The child RecordTreeItems.
   */
  private final List<RecordItem> records;

  /**
   * The child AttributeTreeItems.
   */
  private final List<AttributeItem> attributes;

  /**
   * The child LinkTreeItems.
   */
  private final List<LinkedItem> links;

  /**
   * The FilterComposition construct for filtering images.
   */
  private final FilterComposition filterComposition;

  /**
   * The linked KeyTreeItem of this RecordTreeItem.
   */
  private KeyItem key;

  /**
   * Creates a new empty RecordTreeItem.
   */
  public RecordItem() {
    records = new ArrayList<>();
    attributes = new ArrayList<>();
    links = new ArrayList<>();
    // Every record owns a key from the start, so getKey() and fields() can use it without a null
    // check; setKey also makes this record the key's parent.
    setKey(new KeyItem());
    filterComposition = new FilterComposition();
  }

  /**
   * Creates a copy of the specified RecordTreeItem.
   *
   * @param toCopy the RecordTreeItem to copy
   */
  public RecordItem(RecordItem toCopy) {
    // Deep copy: child records, attributes and links are copied recursively and re-parented to the
    // new record through the add methods.
    super(toCopy);
    records = new ArrayList<>();
    for (RecordItem recordTreeItem : toCopy.getRecords()) {
      addRecord(new RecordItem(recordTreeItem));
    }
    attributes = new ArrayList<>();
    for (AttributeItem attributeTreeItem : toCopy.getAttributes()) {
      addAttribute(new AttributeItem(attributeTreeItem));
    }
    links = new ArrayList<>();
    for (LinkedItem linkedTreeItem : toCopy.getLinks()) {
      addLink(new LinkedItem(linkedTreeItem));
    }
    // The filter composition is the same object as in the original, so filter edits on either
    // record show in both.
    filterComposition = toCopy.getFilterComposition();
    setKey(new KeyItem(toCopy.getKey()));
  }

  /**
   * Returns the number of RecordTreeItems nested under this one including itself.
   *
   * @return the number of RecordTreeItems nested under this one including itself
   */
  public int countRecords() {
    // Counts this record plus all descendants, e.g. a record with two child records, one of which
    // has one child, gives 1 + 1 + (1 + 1) = 4.
    int count = 1;
    for (RecordItem recordItem : records) {
      count += recordItem.countRecords();
    }
    return count;
  }

  /**
   * Adds the specified RecordTreeItem to this one.
   *
   * @param rec the RecordTreeItem to add to this one
   */
  public void addRecord(RecordItem rec) {
    // Duplicates are not checked, and the child is not removed from any previous parent's list;
    // only its parent pointer moves here.
    records.add(rec);
    rec.setParent(this);
  }

  /**
   * Adds the specified AttributeTreeItem to this one.
   *
   * @param attr the AttributeTreeItem to add to this one
   */
  public void addAttribute(AttributeItem attr) {
    attributes.add(attr);
    attr.setParent(this);
  }

  /**
   * Adds the specified LinkTreeItem to this one.
   *
   * @param link the LinkTreeItem to add to this one
   */
  public void addLink(LinkedItem link) {
    links.add(link);
    link.setParent(this);
  }

  /**
   * Removes the specified RecordTreeItem from this one.
   *
   * @param rec the RecordTreeItem to remove from this one
   */
  public void removeRecord(RecordItem rec) {
    // The parent is cleared even if the record was not a child of this one.
    records.remove(rec);
    rec.setParent(null);
  }

  /**
   * Removes the specified AttributeTreeItem from this one.
   *
   * @param atr the AttributeTreeItem to remove from this one
   */
  public void removeAttribute(AttributeItem atr) {
    attributes.remove(atr);
    atr.setParent(null);
  }

  /**
   * Removes the specified LinkTreeItem from this one.
   *
   * @param lti the LinkTreeItem to remove from this one
   */
  public void removeLink(LinkedItem lti) {
    links.remove(lti);
    lti.setParent(null);
  }

  /**
   * Returns the child RecordTreeItems.
   *
   * @return the child RecordTreeItems
   */
  public List<RecordItem> getRecords() {
    // Returns a snapshot; changing the returned list does not change the tree, so use addRecord
    // and removeRecord instead.
    return new ArrayList<>(records);
  }

  /**
   * Returns the AttributeTreeItems.
   *
   * @return the AttributeTreeItems
   */
  public List<AttributeItem> getAttributes() {
    return new ArrayList<>(attributes);
  }

  /**
   * Returns the child LinkTreeItems.
   *
   * @return the child LinkTreeItems
   */
  public List<LinkedItem> getLinks() {
    return new ArrayList<>(links);
  }

  /**
   * The key does not count as a child, so a record holding only its key is a leaf.
   */
  @Override
  public boolean isLeaf() {
    return records.isEmpty() && links.isEmpty() && attributes.isEmpty();
  }

  /**
   * Returns a list of all possible validation failures, see AbstractTreeItem
   *
   * @return a list of all possible validation failures
   */
  @Override
  public List<FailedValidation> isValid() {
    // The key of a record (stored with it; the configuration root has none) is checked first,
    // then attributes, links and nested records; the id of this record is not validated here.
    List<FailedValidation> result = new ArrayList<>();
    if (!isConfiguration()) {
      result.addAll(key.isValid());
    }
    for (AttributeItem attributeItem : attributes) {
      result.addAll(attributeItem.isValid());
    }
    for (LinkedItem linkedItem : links) {
      result.addAll(linkedItem.isValid());
    }
    for (RecordItem recordItem : records) {
      result.addAll(recordItem.isValid());
    }
    return result;
  }

  /**
   * Sets the KeyTreeItem of this RecordTreeItem to the specified value.
   *
   * @param key the KeyTreeItem to assign to this RecordTreeItem
   */
  public void setKey(KeyItem key) {
    this.key = key;
    this.key.setParent(this);
  }

  /**
   * Returns the KeyTreeItem of this RecordTreeItem.
   *
   * @return the KeyTreeItem of this RecordTreeItem
   */
  public KeyItem getKey() {
    return key;
  }

  /**
   * Returns the filterComposition construct for filtering images.
   *
   * @return the FilterComposition construct for filtering images
   */
  public FilterComposition getFilterComposition() {
    return filterComposition;
  }

  /**
   * This method returns an Editor component for the FilterComposition construct on this RecordTreeItem.
   *
   * @return an Editor component for the FilterComposition construct
   */
  public Node filterCompositionEditor() {
    return filterComposition.getFilterEditor(this);
  }

  /**
   * Returns false.
   *
   * @return false
   */
  public boolean isConfiguration() {
    return false;
  }

  /**
   * Returns the String representation of this RecordTreeItem.
   *
   * @return the String representation of this RecordTreeItem
   */
  @Override
  public String toString() {
    return "Record: " + getId();
  }

  /**
   * Returns the ids of the key and of the attributes of this RecordTreeItem.
   *
   * @return the ids of the key and of the attributes
   */
  public List<String> fields() {
    List<String> fields = new ArrayList<>();
    // The key id always comes first, followed by the attribute ids in insertion order; null ids
    // are included as they are.
    fields.add(key.getId());
    for (AttributeItem attributeItem : getAttributes()) {
      fields.add(attributeItem.getId());
    }
    return fields;
  }

  /**
   * Returns the text display property so this TreeItem can be added to a TreeView.
   *
   * @return the text display property
   */
  @Override
  public ObservableValue<String> textProperty() {
    return Bindings.concat("Record: ", id());
  }

  /**
   * This method returns a list of fields that can be used to filter the record, see FilterBuilder.
   *
   * @return a list of fields that can be used to filter the record
   * @see    FilterBuilder
   */
  @Override
  public ObservableList<String> getFilterables() {
    // Builds a new list on each call, so it does not follow later changes to the fields.
    return FXCollections.observableArrayList(fields());
  }
}
