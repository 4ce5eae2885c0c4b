/*
 * Saves one org unit through the shared output database proxy as a Runnable; a SQLException is
 * logged to standard error rather than propagated.
 */
package be.dradenia.telin.tools.datacrawler.automated;

import be.dradenia.telin.tools.database.OutputDBProxy;
import be.dradenia.telin.tools.models.assets.entities.OrgUnit;

import java.sql.SQLException;

public class SaveOrgUnitJob implements Runnable {

    private final OrgUnit orgUnit;

    public SaveOrgUnitJob(OrgUnit orgUnit) {
        this.orgUnit = orgUnit;
    }

    @Override
    public void run() {
        try {
            OutputDBProxy.sharedInstance().saveOrgUnit(orgUnit);
        } catch (SQLException ex) {
            System.err.println("Exception saving org unit " + orgUnit.getName()
                    + " to the database: " + ex.getMessage());
        }
    }
}
