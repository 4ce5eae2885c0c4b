/*
 * Keeps the saved queries from the config database, loaded on first use, as a key-indexed map and
 * as an observable list for the UI. addQuery persists through ConfigDBProxy and appends to the
 * list only when the save succeeds; an SQL failure is logged rather than thrown. evaluateQuery
 * runs a query's SQL text against the output connection.
 */
package be.dradenia.telin.tools.database.managers;

import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.tools.database.ConfigDBProxy;
import be.dradenia.telin.tools.database.ConnectionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

public class QueryManager
{
	private static QueryManager sharedInstance;
	private final ObservableList<Query> queries;
	/**
	 * Filled only at construction; addQuery updates the list but not this map, so getQueryForKey
	 * finds only the queries loaded at startup.
	 */
	private final ObservableMap<Long, Query> queriesByKey;

	private QueryManager()
	{
		queriesByKey = ConfigDBProxy.sharedInstance().fetchQueries();
		// A separate list built from the map values, and independent of the map afterwards.
		queries = FXCollections.observableArrayList(queriesByKey.values());
	}

	public static QueryManager sharedInstance()
	{
		if (sharedInstance == null) {
			sharedInstance = new QueryManager();
		}
		return sharedInstance;
	}

	public ObservableList<Query> getQueries()
	{
		return queries;
	}

	public void addQuery(Query q, boolean visible)
	{
		try {
			ConfigDBProxy.sharedInstance().saveQuery(q, visible);
			// Reached only when saveQuery did not throw, so the list never shows a query whose
			// save failed.
			queries.add(q);
		} catch (SQLException ex) {
			Logger.getLogger(QueryManager.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public Query getQueryForKey(long key)
	{
		return queriesByKey.get(key);
	}

	public ArrayList<ComplexObject> evaluateQuery(Query q)
	{
		// The query's toString is used as the SQL text, with a new fetcher on each call.
		ComplexObjectFetcher fetcher = new ComplexObjectFetcher(q.toString(), ConnectionManager.getBinder(ConnectionManager.OUTPUT_CONNECTION));
		return fetcher.fetch();
	}
}
