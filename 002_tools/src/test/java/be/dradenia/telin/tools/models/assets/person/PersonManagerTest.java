/*
 * Checks PersonManager.analyze against person rows in OUTPUT. Two persons are inserted, the
 * manager reloads, and three texts are matched. Matching ignores case, since "quintilla" is found,
 * and needs whole words, since "Vandermolenaars" and "Quintillas" are not found. A first name
 * alone ("Ysolde") is enough. The rows are removed by surname in finally.
 */
package be.dradenia.telin.tools.models.assets.person;

import be.dradenia.telin.tools.database.ConnectionManager;
import be.dradenia.telin.tools.models.TableAndRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Persons: PersonManager loads the person rows and finds a person's first or last name, as a whole
 * word, in a text.
 */
public class PersonManagerTest {

    @Test
    public void findsFirstOrLastNameInAText() throws Exception {
        try (Connection db = ConnectionManager.getConnection(ConnectionManager.OUTPUT_CONNECTION)) {
            PreparedStatement insert = db.prepareStatement("insert into person (name, surname) values (?, ?), (?, ?)");
            insert.setString(1, "Quintilla");
            insert.setString(2, "Vandermolenaar");
            insert.setString(3, "Ysolde");
            insert.setString(4, "Brakkenheim");
            insert.executeUpdate();
            try {
                // reloadData is needed so the rows inserted just before are part of the search.
                PersonManager.sharedInstance().reloadData();
                assertEquals("[Quintilla Vandermolenaar, Ysolde Brakkenheim]", found("Met quintilla en mevrouw Brakkenheim."));
                assertEquals("[Ysolde Brakkenheim]", found("Ysolde; Vandermolenaars en Quintillas niet."));
                assertEquals("[]", found("Niemand."));
            } finally {
                PreparedStatement delete = db.prepareStatement("delete from person where surname in (?, ?)");
                delete.setString(1, "Vandermolenaar");
                delete.setString(2, "Brakkenheim");
                delete.executeUpdate();
            }
        }
    }

    private static String found(String text) {
        Set<String> names = new TreeSet<>();
        // Each result must point at the person table. The TreeSet sorts the display names and
        // drops duplicates, so the order of analyze's results does not affect the comparison.
        for (TableAndRecord found : PersonManager.sharedInstance().analyze(text)) {
            assertEquals("person", found.getFirst());
            names.add(found.getSecond().getDisplayName());
        }
        return names.toString();
    }
}
