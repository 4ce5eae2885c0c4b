package be.dradenia.telin.tools.models.datareview;

import be.dradenia.telin.tools.database.OutputDBProxy;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.database.relations.RelationObject;

import java.sql.SQLException;
import java.util.Set;

import javafx.collections.ObservableList;

/**
 * Default review implementation for {@link DatabaseObject}s.
 *
 * This uses the default {@link OutputDBProxy} instance to flush the object and updated relations to
 * the output database.
 */
public class DatabaseObjectReviewer extends AbstractObjectReviewer<DatabaseObject> {

    /** Super constructor. */
    public DatabaseObjectReviewer(ObservableList<DatabaseObject> items) {
        super(items);
    }

    /**
     * Only SQLException can escape here. The accept and reject handlers log it, report it in the
     * status text and keep the current object on screen.
     */
    @Override
    public void saveObjectAndRelations(DatabaseObject t, Set<RelationObject> relations) throws SQLException {
        OutputDBProxy.sharedInstance().updateObjectAndRelations(t, relations);
    }
}
