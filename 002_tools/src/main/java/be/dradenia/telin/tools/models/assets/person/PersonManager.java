package be.dradenia.telin.tools.models.assets.person;

import be.dradenia.telin.tools.database.OutputDBProxy;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManager;
import be.dradenia.telin.tools.models.TableAndRecord;
import be.dradenia.telin.tools.utilities.WordExtractor;

import java.util.HashSet;
import java.util.Set;

import javafx.collections.ObservableList;

/**
 * Singleton manager for the "person" table; it lists persons through OutputDBProxy and finds which
 * of them a text mentions.
 */
public class PersonManager extends DatabaseObjectManager<Person> {

    /**
     * The single instance of this class.
     */
    private static PersonManager sharedInstance;

    /**
     * Creates a new PersonManager based on a DatabaseObjectDataSource.
     */
    private PersonManager() {
        // The anonymous data source reads from OutputDBProxy on each call, so the manager keeps no
        // copy of the persons.
        super("person", new DatabaseObjectDataSource() {
            @Override
            public ObservableList getData() {
                // Return all the person records in the database.
                return OutputDBProxy.sharedInstance().fetchPersons();
            }

            @Override
            public boolean checkNeedReview() {
                // The "person" string has to name the same table that is passed to super.
                return OutputDBProxy.sharedInstance().checkDatabaseObjectsForReview("person");
            }
        });
    }

    /**
     * Gets the single instance of this dtaabase object manager.
     *
     * @return the single instance of this PersonManager
     */
    public static PersonManager sharedInstance() {
        // The instance is created on the first call and reused after that.
        if (sharedInstance == null) {
            sharedInstance = new PersonManager();
        }
        return sharedInstance;
    }

    @Override
    public Set<TableAndRecord> analyze(String content) {
        // A set, so analyzing the same content never returns a person twice.
        Set<TableAndRecord> _persons = new HashSet<>();
        // Check for each person in the data if his/her name is mentioned in the Word text.
        for (Person person : getData()) {
            // Check for the firstname and the lastname seperately.
            // Either one being found is enough to identify a person.
            if (WordExtractor.contains(content, person.getFirstname(), false) || WordExtractor.contains(content, person.getLastname(), false)) {
                // A match on either name is enough, so persons who share a first or last name all
                // match. If the first name is found, the last name is not checked.
                _persons.add(new TableAndRecord(getTable(), person));
            }
        }

        System.out.println("Found persons: " + _persons);

        return _persons;
    }

}
