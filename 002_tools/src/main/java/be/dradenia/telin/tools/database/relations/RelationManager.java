/*
 * Gives a DatabaseObjectManager for one relation table. Its data source sends both fetching the
 * relation objects and checking for records that need review to the shared OutputDBProxy, always
 * passing the table name given at construction.
 */
package be.dradenia.telin.tools.database.relations;

import be.dradenia.telin.tools.database.OutputDBProxy;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManager;

import javafx.collections.ObservableList;

public class RelationManager extends DatabaseObjectManager<RelationObject> {

    public RelationManager(final String table) {
        // The table parameter is final so that the anonymous data source can capture it for both
        // methods.
        super(table, new DatabaseObjectManager.DatabaseObjectDataSource() {
            @Override
            public ObservableList getData() {
                return OutputDBProxy.sharedInstance().fetchRelationObjects(table);
            }
            @Override
            public boolean checkNeedReview() {
                return OutputDBProxy.sharedInstance().checkDatabaseObjectsForReview(table);
            }
        });
    }

}
