/*
 * Loads schema metadata once: the output database's attributes, tables and signatures, the config
 * database's schema, and, from the metadata tables, the names of the relationship tables and the
 * active entity tables in ddcm_output, each mapped to its output signature. Other methods query
 * metadata_attributes on demand through one shared fetcher, setting its SQL before each fetch, to
 * list visible attributes, lookup keys and labels. getRelationSignatureForTables finds a
 * relationship table linking two tables. DestinationManager is a pair of combo boxes for picking a
 * destination table and one of its attributes.
 */
package be.dradenia.telin.tools.database.managers;

import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.tools.database.ConfigDBProxy;
import be.dradenia.telin.tools.database.ConnectionManager;
import be.dradenia.telin.tools.database.DBAttribute;
import be.dradenia.telin.tools.database.OutputDBProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

public class SchemaManager
{
	private static SchemaManager sharedInstance;
	private final ObservableList<DBAttribute> attributes;
	private final ObservableList<String> tables;
	private final ObservableMap<String, Signature> outputSignatures;
	private final ObservableMap<String, Signature> configSignatures;
	private final ObservableMap<String, Signature> relationSignatures;
	private final ObservableMap<String, Signature> entitySignatures;
	/**
	 * A single fetcher on the config connection is shared by the constructor and every query
	 * method. Each use sets the SQL and then fetches, so two uses must not interleave.
	 */
	private final ComplexObjectFetcher fetcher = new ComplexObjectFetcher(ConnectionManager.getBinder(ConnectionManager.CONFIG_CONNECTION));

	/**
	 * Any exception is caught in sharedInstance and logged, which leaves the instance null; the
	 * next call tries construction again.
	 */
	private SchemaManager() throws Exception
	{
		attributes = FXCollections.observableArrayList(OutputDBProxy.sharedInstance().fetchAllAttributes());
		tables = FXCollections.observableArrayList(OutputDBProxy.sharedInstance().fetchAllTables());
		outputSignatures = FXCollections.observableMap(OutputDBProxy.sharedInstance().fetchAllSignatures());
		configSignatures = FXCollections.observableMap(ConfigDBProxy.sharedInstance().fetchSchema());

		// Configuring relations
		relationSignatures = FXCollections.observableHashMap();
		// The join keeps only relationship tables that have rows in metadata_relationships. A name
		// with no output signature is mapped to null, and repeated rows overwrite the same key.
		fetcher.setSql("select relationship_table_name from metadata_tables t join metadata_relationships r on t.table_name = r.relationship_table_name where t.database_name = 'ddcm_output' and t.table_type = 'relationship'");
		ArrayList<ComplexObject> cos = fetcher.fetch();
		for (ComplexObject complexObject : cos) {
			String name = (String) complexObject.get("relationship_table_name");
			relationSignatures.put(name, outputSignatures.get(name));
		}

		// Configuring entities
		entitySignatures = FXCollections.observableHashMap();
		// Only entity tables flagged is_active are kept, each mapped to its output signature, or
		// to null if there is none.
		fetcher.setSql("select * from metadata_tables where database_name = 'ddcm_output' and table_type = 'entity' and is_active = true");
		cos = fetcher.fetch();
		for (ComplexObject complexObject : cos) {
			String name = (String) complexObject.get("table_name");
			entitySignatures.put(name, outputSignatures.get(name));
		}
	}

	public static SchemaManager sharedInstance()
	{
		// Returns null when construction failed.
		if (sharedInstance == null) {
			try {
				sharedInstance = new SchemaManager();
			} catch (Exception ex) {
				Logger.getLogger(SchemaManager.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		return sharedInstance;
	}

	// Doubles single quotes so a value can be placed inside a SQL string literal
	private static String escapeLiteral(String value)
	{
		// For example, O'Brien becomes O''Brien. Null stays null, and concatenating it into the
		// SQL produces the text null.
		return value == null ? null : value.replace("'", "''");
	}

	public Signature getRelationByName(String table)
	{
		return relationSignatures.get(table);
	}

	/**
	 * With foreignKeys set, the filter also admits foreign key columns that are hidden from the
	 * interface. The result is a new alphabetically sorted list on each call.
	 */
	public ObservableList<String> getAttributesForTable(String table, boolean foreignKeys)
	{
		ObservableList<String> filtered = FXCollections.observableArrayList();
		if (foreignKeys) {
			fetcher.setSql("select * from metadata_attributes where database_name = 'ddcm_output' and table_name = '" + escapeLiteral(table) + "' and (is_part_of_foreign_key = true or show_in_interface = true)");
		} else {
			fetcher.setSql("select * from metadata_attributes where database_name = 'ddcm_output' and table_name = '" + escapeLiteral(table) + "' and show_in_interface = true");
		}

		ArrayList<ComplexObject> cos = fetcher.fetch();
		for (ComplexObject complexObject : cos) {
			String attrName = (String) complexObject.get("attribute_name");
			filtered.add(attrName);
		}
		FXCollections.sort(filtered);

		return filtered;
	}

	public ObservableList<DBAttribute> getAttributes()
	{
		return attributes;
	}

	public ObservableList<String> getTables()
	{
		return tables;
	}

	public ObservableMap<String, Signature> getOutputSignatures()
	{
		return outputSignatures;
	}

	public ObservableMap<String, Signature> getConfigSignatures()
	{
		return configSignatures;
	}

	public ObservableMap<String, Signature> getAllSignaturesByName()
	{
		// Config signatures go in first, so an output signature with the same name replaces it.
		ObservableMap<String, Signature> signatures = FXCollections.observableHashMap();
		signatures.putAll(configSignatures);
		signatures.putAll(outputSignatures);
		return signatures;
	}

	public ObservableList<Signature> getEntitySignatures()
	{
		// A new list on each call, in map iteration order.
		return FXCollections.observableArrayList(entitySignatures.values());
	}

	public ObservableList<Signature> getRelationSignatures()
	{
		return FXCollections.observableArrayList(relationSignatures.values());
	}

	public ObservableMap<String, Signature> getEntitySignaturesMap()
	{
		return entitySignatures;
	}

	public ObservableMap<String, Signature> getRelationSignaturesMap()
	{
		return relationSignatures;
	}

	/**
	 * For each relation, counts how many references point at each table. When both names are
	 * equal, that table must be referenced exactly twice: references to person and person give a
	 * count of 2 and match. Otherwise both tables only need to appear. The first match in map
	 * order is returned, or null if none matches.
	 */
	public Signature getRelationSignatureForTables(String t1, String t2)
	{
		for (Signature signature : relationSignatures.values()) {
			List<Reference> references = signature.getReferences();
			Map<String, Integer> referencedTables = new HashMap<>();
			for (Reference reference : references) {
				if (!referencedTables.containsKey(reference.getReferenced().getName())) {
					referencedTables.put(reference.getReferenced().getName(), 0);
				}
				referencedTables.put(reference.getReferenced().getName(), referencedTables.get(reference.getReferenced().getName()) + 1);
			}
			if (t1.equals(t2)) {
				if (referencedTables.containsKey(t1) && referencedTables.get(t1) == 2) {
					return signature;
				}
			} else {
				if (referencedTables.containsKey(t1) && referencedTables.containsKey(t2)) {
					return signature;
				}
			}
		}
		return null;
	}

	public ArrayList<String> getLookupKeysForTable(String t)
	{
		ArrayList<String> lookupKeys = new ArrayList<>();
		// Unlike getAttributesForTable, no database_name filter is applied, so rows for the same
		// table name in any database match.
		fetcher.setSql("select * from metadata_attributes where table_name = '" + escapeLiteral(t) + "' and is_part_of_lookup_key = true");
		ArrayList<ComplexObject> objects = fetcher.fetch();
		for (ComplexObject complexObject : objects) {
			lookupKeys.add((String) complexObject.get("attribute_name"));
		}
		return lookupKeys;
	}

	public DestinationManager getDestinationEntityEditor(String table, String column)
	{
		// The entity names are sorted, and relations is false, so the column box lists only
		// attributes marked show_in_interface.
		ObservableList<Signature> es = getEntitySignatures();
		ObservableList<String> sorted = FXCollections.observableArrayList();
		for (Signature signature : es) {
			sorted.add(signature.getName());
		}
		FXCollections.sort(sorted);
		return new DestinationManager(table, column, sorted, false);
	}

	public DestinationManager getDestinationRelationEditor(String table, String column)
	{
		ObservableList<Signature> es = getRelationSignatures();
		ObservableList<String> sorted = FXCollections.observableArrayList();
		for (Signature signature : es) {
			sorted.add(signature.getName());
		}
		FXCollections.sort(sorted);
		// relations is true, so the column box also lists foreign key columns.
		return new DestinationManager(table, column, sorted, true);
	}

	public String getLabelForRelationAttribute(String table, String attr)
	{
		// Joins the labels of all matching rows with underscores: rows labelled From and To give
		// From_To, and no rows give an empty string.
		fetcher.setSql("select * from metadata_attributes where table_name = '" + escapeLiteral(table) + "' and attribute_name = '" + escapeLiteral(attr) + "'");
		ArrayList<ComplexObject> objects = fetcher.fetch();
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (ComplexObject complexObject : objects) {
			if (first) {
				first = false;
			} else {
				sb.append("_");
			}
			sb.append((String) complexObject.get("attribute_label"));
		}
		return sb.toString();
	}

	public class DestinationManager extends GridPane
	{
		private final ComboBox<String> tables;
		private final ComboBox<String> columns;

		private DestinationManager(String table, String column, ObservableList<String> destinations, final boolean relations)
		{
			tables = new ComboBox<>(destinations);
			columns = new ComboBox<>();
			// The column box stays disabled until a table is selected.
			columns.disableProperty().bind(tables.getSelectionModel().selectedItemProperty().isNull());

			tables.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {

				@Override
				public void changed(ObservableValue<? extends String> ov, String t, String t1)
				{
					// Each table change clears the column selection and reloads the column list; a
					// null or empty table yields an empty column list.
					columns.getSelectionModel().clearSelection();
					if (t1 == null || t1.isEmpty()) {
						columns.setItems(FXCollections.observableArrayList(new ArrayList<String>()));
						return;
					}
					columns.getSelectionModel().clearSelection();
					columns.setItems(getAttributesForTable(t1, relations));
				}
			});

			// Selecting the table first fires the listener, which loads that table's columns
			// before the column selection on the next line.
			tables.getSelectionModel().select(table);
			columns.getSelectionModel().select(column);

			setHgap(5);
			ColumnConstraints cc1 = new ColumnConstraints();
			cc1.setPercentWidth(50);
			ColumnConstraints cc2 = new ColumnConstraints();
			cc2.setPercentWidth(50);
			getColumnConstraints().addAll(cc1, cc2);

			// Preferred width is the grid width divided by 2.2, and the maximum is half the grid
			// width: a 440 px grid gives a preferred width of 200 and a maximum of 220.
			tables.prefWidthProperty().bind(Bindings.divide(widthProperty(), 2.2));
			tables.maxWidthProperty().bind(Bindings.divide(widthProperty(), 2.0));
			columns.prefWidthProperty().bind(Bindings.divide(widthProperty(), 2.2));
			columns.maxWidthProperty().bind(Bindings.divide(widthProperty(), 2.0));

			add(tables, 0, 0);
			add(columns, 1, 0);
		}

		public void disable(boolean disabled)
		{
			// Only the table box is set here; the column box's disabled state stays bound to
			// whether a table is selected.
			tables.setDisable(disabled);
		}

		public ReadOnlyObjectProperty<String> selectedTableProperty()
		{
			return tables.getSelectionModel().selectedItemProperty();
		}

		public ReadOnlyObjectProperty<String> selectedColumnProperty()
		{
			return columns.getSelectionModel().selectedItemProperty();
		}

		public void setDestinations(ObservableList<String> newDestinations)
		{
			// Clearing the selection fires the listener, which empties the column list before the
			// new table list is set.
			tables.getSelectionModel().clearSelection();
			tables.setItems(newDestinations);
		}
	}
}
