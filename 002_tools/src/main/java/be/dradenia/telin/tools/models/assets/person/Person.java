package be.dradenia.telin.tools.models.assets.person;

import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;

/**
 * A record of the "person" table, shown by its first and last name.
 */
public class Person extends DatabaseObject {

    private final String firstname;
    private final String lastname;

    public Person(String firstname, String lastname) {
        super("person");
        this.firstname = firstname;
        this.lastname = lastname;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    @Override
    public String getDisplayName() {
        return firstname + " " + lastname;
    }

}
