/*
 * Builds, once per process, a map from table name to DatabaseObjectManager. The taxonomy, person
 * and org unit managers are registered first under their own table names. Then each entity
 * signature from SchemaManager whose name is not yet taken gets a generic manager, whose data and
 * review checks go to OutputDBProxy with that table name. The map is read through getManagers and
 * getManagerByName. getEditor builds a JavaFX pane with a picker of the managers, sorted by table,
 * and shows the chosen manager's editor below it.
 */
package be.dradenia.telin.tools.database.dbobjects;

import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.tools.database.OutputDBProxy;
import be.dradenia.telin.tools.database.managers.SchemaManager;
import be.dradenia.telin.tools.models.assets.entities.OrgUnitManager;
import be.dradenia.telin.tools.models.assets.person.PersonManager;
import be.dradenia.telin.tools.models.assets.taxonomy.TaxonomyManager;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;

public class DatabaseObjectManagerRepository
{

	/**
	 * Keyed by table name, from getTable for the specialised managers and Signature.getName for
	 * generic ones; filled only by the constructor.
	 */
	private final ObservableMap<String, DatabaseObjectManager> entityManagersByTable;
	private static DatabaseObjectManagerRepository sharedInstance;

	private DatabaseObjectManagerRepository()
	{
		Map<String, DatabaseObjectManager> cache;
		cache = new HashMap<>();
		// The three specialised managers go in before the schema loop, so the containsKey check
		// below keeps them when an entity signature has the same table name.
		cache.put(TaxonomyManager.sharedInstance().getTable(), TaxonomyManager.sharedInstance());
		System.out.println("Managing taxonomies...");
		cache.put(PersonManager.sharedInstance().getTable(), PersonManager.sharedInstance());
		System.out.println("Managing persons...");
		cache.put(OrgUnitManager.sharedInstance().getTable(), OrgUnitManager.sharedInstance());
		System.out.println("Managing org units...");

		// The first call here constructs SchemaManager, which queries both the output and config
		// databases.
		ObservableList<Signature> entitySignatures = SchemaManager.sharedInstance().getEntitySignatures();
		for (final Signature entityTable : entitySignatures) {
			// A table name already present is skipped, so each table has exactly one manager.
			if (!cache.containsKey(entityTable.getName())) {
				cache.put(entityTable.getName(), new DatabaseObjectManager(
					entityTable.getName(),
					new DatabaseObjectManager.DatabaseObjectDataSource() {
						@Override
						public ObservableList getData() {
							return OutputDBProxy.sharedInstance().fetchDatabaseObjects(entityTable.getName());
						}

						@Override
						public boolean checkNeedReview() {
							return OutputDBProxy.sharedInstance().checkDatabaseObjectsForReview(entityTable.getName());
						}
					})
				);
				System.out.println("Managing table: " + entityTable.getName() + "...");
			}
		}

		// The HashMap is wrapped only after all managers are added, so no listener sees the map
		// while it is being filled.
		entityManagersByTable = FXCollections.observableMap(cache);
	}

	public static DatabaseObjectManagerRepository sharedInstance()
	{
		// Created lazily on first access, and the same instance is returned afterwards.
		if (sharedInstance == null) {
			sharedInstance = new DatabaseObjectManagerRepository();
		}
		return sharedInstance;
	}

	public ObservableList<? extends DatabaseObjectManager> getManagers()
	{
		// Returns a fresh list on each call, in HashMap iteration order; changing it does not
		// change the repository.
		return FXCollections.observableArrayList(entityManagersByTable.values());
	}

	public DatabaseObjectManager getManagerByName(String name)
	{
		// Returns null for a name with no registered manager.
		return entityManagersByTable.get(name);
	}

	public BorderPane getEditor()
	{
		// Each call builds a separate editor pane.
		return new DatabaseObjectManagerRepositoryEditor();
	}

	private class DatabaseObjectManagerRepositoryEditor extends BorderPane
	{
		private DatabaseObjectManagerRepositoryEditor()
		{
			final TitledPane contentTitle = new TitledPane();
			contentTitle.setText("Entities");
			contentTitle.setCollapsible(false);
			contentTitle.setMaxWidth(Double.MAX_VALUE);
			contentTitle.setMaxHeight(Double.MAX_VALUE);

			BorderPane top = new BorderPane();
			top.setPadding(new Insets(5));
			top.getStyleClass().add("transparent");

			// Takes a snapshot of the managers when the editor is built and sorts it by table name
			// with case-sensitive String.compareTo, so "Zone" sorts before "asset".
			ObservableList<DatabaseObjectManager> managers = FXCollections.observableArrayList(DatabaseObjectManagerRepository.this.entityManagersByTable.values());
			FXCollections.sort(managers, new Comparator<DatabaseObjectManager>() {
				@Override
				public int compare(DatabaseObjectManager o1, DatabaseObjectManager o2)
				{
					return o1.getTable().compareTo(o2.getTable());
				}
			});

			// No cell factory or converter is set, so each entry is labelled by the manager's
			// toString.
			final ComboBox<DatabaseObjectManager> managersOutlet = new ComboBox<DatabaseObjectManager>(managers);
			managersOutlet.setMaxWidth(Double.MAX_VALUE);
			managersOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<DatabaseObjectManager>() {

				@Override
				public void changed(ObservableValue<? extends DatabaseObjectManager> ov, DatabaseObjectManager t, DatabaseObjectManager t1)
				{
					// The new selection is null when the selection is cleared, and the content
					// area is then emptied. Otherwise the chosen manager's getEditor is called on
					// every selection change.
					if (t1 != null) {
						contentTitle.setContent(t1.getEditor());
					} else {
						contentTitle.setContent(null);
					}
				}
			});

			Label descr = new Label("Entities: ");
			BorderPane.setMargin(descr, new Insets(0, 5, 0, 0));
			BorderPane.setAlignment(descr, Pos.CENTER);
			BorderPane.setAlignment(managersOutlet, Pos.CENTER);
			top.setLeft(descr);
			top.setCenter(managersOutlet);
			top.setMaxWidth(Double.MAX_VALUE);
			TitledPane topTitle = new TitledPane("Entity table", top);

			topTitle.setCollapsible(false);
			topTitle.setMaxWidth(Double.MAX_VALUE);

			// The picker sits on top and the chosen manager's editor fills the center.
			setTop(topTitle);
			setCenter(contentTitle);
		}
	}
}
