/*
 * Caches, per output table, one lookup updater and one transformation chain, both created the
 * first time that table is loaded. load passes an object through the table's chain and hands the
 * result to the table's updater, returning what the updater returns. closeAllUpdaters ends a
 * batch: it closes and drops every updater, so the next load for a table opens a fresh one, while
 * the chains stay cached.
 */
package be.dradenia.telin.tools.database.managers;

import be.dradenia.telin.database.data.ComplexObjectLookupUpdater;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.operator.transformator.TransformatorComposition;
import be.dradenia.telin.operator.transformator.object.BindedConvertor;
import be.dradenia.telin.operator.transformator.object.Timestamper;
import be.dradenia.telin.tools.database.ConnectionManager;
import be.dradenia.telin.tools.database.DDCMUpdater;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ComplexObjectUpdatersManager
{
	private static ComplexObjectUpdatersManager sharedInstance;
	/**
	 * Keyed by table name; emptied by closeAllUpdaters.
	 */
	private final Map<String, ComplexObjectLookupUpdater> updaters;
	private final Map<String, TransformatorComposition<ComplexObject>> convertors;

	private ComplexObjectUpdatersManager()
	{
		updaters = new HashMap<>();
		convertors = new HashMap<>();
	}

	public static ComplexObjectUpdatersManager sharedInstance()
	{
		if (sharedInstance == null) {
			sharedInstance = new ComplexObjectUpdatersManager();
		}
		return sharedInstance;
	}

	/**
	 * Makes sure both maps have an entry for the table before returning its updater; load relies
	 * on this because it reads convertors afterwards.
	 */
	private ComplexObjectLookupUpdater getAndPrepareUpdater(String table) throws SQLException
	{
		if (!updaters.containsKey(table)) {
			// The updater is bound to the output connection and receives the table's output
			// signature and its lookup key columns from SchemaManager.
			updaters.put(table, new DDCMUpdater(
					ConnectionManager.getBinder(ConnectionManager.OUTPUT_CONNECTION),
				SchemaManager.sharedInstance().getOutputSignatures().get(table),
					SchemaManager.sharedInstance().getLookupKeysForTable(table)
			));
		}

		if (!convertors.containsKey(table)) {
			// The chain holds a Timestamper followed by a BindedConvertor built for the output
			// connection's vendor and the table's output signature.
			TransformatorComposition<ComplexObject> tc = new TransformatorComposition<>();
			tc.getTransformators().add(new Timestamper());
			tc.getTransformators().add(new BindedConvertor(
					ConnectionManager.getVendor(ConnectionManager.OUTPUT_CONNECTION),
					SchemaManager.sharedInstance().getOutputSignatures().get(table)
			));
			convertors.put(table, tc);
		}

		return updaters.get(table);
	}

	public void closeAllUpdaters() throws SQLException
	{
		// Every updater is closed and the map is cleared even if a close throws; the first failure is rethrown.
		// Convertors are never cleared, so they are reused by later loads.
		Exception failure = null;
		for (ComplexObjectLookupUpdater complexObjectLookupUpdater : updaters.values()) {
			try {
				complexObjectLookupUpdater.close();
			} catch (Exception e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		updaters.clear();
		// SQL and runtime exceptions are rethrown unchanged, and any other exception is wrapped in
		// an SQLException. For example, if one close throws SQLException A and a later one throws
		// IOException B, A is thrown with B suppressed.
		if (failure instanceof SQLException) {
			throw (SQLException) failure;
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure != null) {
			throw new SQLException(failure);
		}
	}

	public Comparable load(String table, ComplexObject o) throws Exception
	{
		// The receiver call runs before its argument is evaluated, so the convertor for a new
		// table exists before convertors.get reads it.
		return getAndPrepareUpdater(table).load(convertors.get(table).transform(o));
	}
}
