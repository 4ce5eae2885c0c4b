/*
 * Holds one crawler configuration: a tree of configuration items (its data structure), an
 * observable list of page generators, a filter composition and a runnable flag, all stored as a
 * database object. The configuration's name comes from the root item's id. The copy constructor
 * builds a separate working copy, and copy() later writes values back into an existing instance.
 */
package be.dradenia.telin.tools.models.crawler;

import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.filters.FilterComposition;
import be.dradenia.telin.tools.models.crawler.similarpages.PageGenerator;
import be.dradenia.telin.tools.models.crawler.treeitems.ConfigurationItem;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Configuration extends DatabaseObject {
	private ConfigurationItem dataStructure;
	private final ObservableList<PageGenerator> pageGenerators;
	private FilterComposition filterComposition;
	private boolean runnable;
	
	/**
	 * The copy gets a new observable list holding the same PageGenerator objects, a
	 * ConfigurationItem built from the source tree, and a new FilterComposition holding the same
	 * filters. The primary key and runnable flag are taken over unchanged.
	 */
	public Configuration(Configuration toCopy) {
		super(toCopy);
		pageGenerators = FXCollections.observableArrayList(toCopy.getPageGenerators());
		dataStructure = new ConfigurationItem(toCopy.getDataStructure());
		filterComposition = new FilterComposition();
		filterComposition.getFilters().addAll(toCopy.getFilterComposition().getFilters());
		setPrimaryKey(toCopy.getPrimaryKey());
		runnable = toCopy.isRunnable();
	}
	
	/**
	 * A fresh configuration has no page generators, an empty filter composition, and is not
	 * runnable until setRunnable(true) is called.
	 */
	public Configuration(ConfigurationItem root) {
		super("configuration");
		pageGenerators = FXCollections.observableArrayList();
		dataStructure = root;
		filterComposition = new FilterComposition();
		runnable = false;
	}
	
	/**
	 * Unlike the copy constructor, this takes the source's data structure by reference. The page
	 * generator list is cleared and refilled in place, so any listener on that list keeps
	 * observing the same object.
	 */
	public void copy(Configuration toCopy) {
		dataStructure = toCopy.getDataStructure();
		getPageGenerators().clear();
		getPageGenerators().addAll(toCopy.getPageGenerators());
		filterComposition = new FilterComposition();
		filterComposition.getFilters().addAll(toCopy.getFilterComposition().getFilters());
		setPrimaryKey(toCopy.getPrimaryKey());
		runnable = toCopy.isRunnable();
	}
	
	public int countRecords() {
		return dataStructure.countRecords();
	}

	public boolean isRunnable() {
		return runnable;
	}

	public void setRunnable(boolean runnable) {
		this.runnable = runnable;
	}

	public ConfigurationItem getDataStructure() {
		return dataStructure;
	}

	public FilterComposition getFilterComposition() {
		return filterComposition;
	}

	public ObservableList<PageGenerator> getPageGenerators() {
		return pageGenerators;
	}

	/**
	 * Null is rejected, because countRecords, toString and the name getters dereference
	 * dataStructure without checking it.
	 */
	public void setDataStructure(ConfigurationItem dataStructure) {
		if(dataStructure == null) {
			throw new RuntimeException("ConfigurationTreeItem can not be null!");
		}
		this.dataStructure = dataStructure;
	}

	@Override
	public String toString() {
		return "Configuration: " + dataStructure.getId();
	}
	
	public String getName() {
		return dataStructure.getId();
	}

	@Override
	public String getDisplayName() {
		// getValueSafe returns an empty string instead of null when the id property holds no
		// value.
		return dataStructure.id().getValueSafe();
	}
}
