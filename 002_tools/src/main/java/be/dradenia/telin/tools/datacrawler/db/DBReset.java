package be.dradenia.telin.tools.datacrawler.db;

import be.dradenia.telin.tools.database.OutputDBProxy;

import java.sql.SQLException;

/**
 * Utility class to reset the assets -> concept tables
 */
public class DBReset {
    /**
     * Deletes all stored entity-concept relevances in a single call; nothing asks for confirmation
     * first.
     */
    public static void main(String[] args) throws SQLException {
        OutputDBProxy.sharedInstance().deleteRelevances();
        System.out.println("Wiped entity_concept_relevance table!");
    }
}
