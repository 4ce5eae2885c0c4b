/*
 * Keeps one lazily created manager for all org unit records and loads them from OutputDBProxy
 * through the data source passed to the superclass. analyze scans text for org unit names and
 * reports each hit as a table-and-record pair. getCompanies filters the loaded units by type.
 * getOrgUnitEditor builds a master-detail view in which selecting a unit shows that unit's own
 * editor.
 */
package be.dradenia.telin.tools.models.assets.entities;

import be.dradenia.telin.tools.database.OutputDBProxy;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManager;
import be.dradenia.telin.tools.models.TableAndRecord;
import be.dradenia.telin.tools.utilities.WordExtractor;
import be.dradenia.telin.tools.utilities.javafx.NoSelection;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;

import javax.xml.bind.JAXBException;

/**
 * Singleton class that manages all org units.
 * 
 */
public class OrgUnitManager extends DatabaseObjectManager<OrgUnit>
{    
    private static OrgUnitManager sharedInstance;
    
    private OrgUnitManager() throws SQLException, JAXBException {
        super("org_unit", new DatabaseObjectDataSource() {
            @Override
            public ObservableList getData() {
                try {
                    // A database or XML binding error is logged, and null is returned in place of
                    // the list.
                    return OutputDBProxy.sharedInstance().fetchOrgUnits();
                } catch (SQLException | JAXBException ex) {
                    Logger.getLogger(OrgUnitManager.class.getName()).log(Level.SEVERE, null, ex);
                    return null;
                }
            }
            @Override
            public boolean checkNeedReview() {
                // The review check is delegated to OutputDBProxy for the org_unit table.
                return OutputDBProxy.sharedInstance().checkDatabaseObjectsForReview("org_unit");
            }
        });
    }

    //-------------------------- Public Methods ---------------------------//
    
    public static OrgUnitManager sharedInstance() {
        // The first call constructs the manager. If construction fails, the checked exception is
        // wrapped in a RuntimeException and the field stays null, so the next call tries again.
        if(sharedInstance == null)
            try {
                sharedInstance = new OrgUnitManager();
            } catch(SQLException | JAXBException ex) {
                throw new RuntimeException("Could not instantiate EntityManager", ex);
            }
        return sharedInstance;
    }

    @Override
    public Set<TableAndRecord> analyze(String content)
    {
        // The set drops duplicates through TableAndRecord.equals, which compares table name and
        // primary key, so each record is reported at most once.
        Set<TableAndRecord> _entities = new HashSet<>();
        for (OrgUnit entity : getData())
        {
            // Every loaded org unit is tested against the content by its name. A match adds a pair
            // made of this manager's table name and the unit.
            if (WordExtractor.contains(content, entity.getName(), false))
                _entities.add(new TableAndRecord(getTable(), entity));
        }
        return _entities;
    }
    
    public BorderPane getOrgUnitEditor() {
        return new OrgUnitEditor();
    }
    
    public ObservableList<OrgUnit> getCompanies() {
        ObservableList<OrgUnit> companies = FXCollections.observableArrayList();
        for(OrgUnit orgUnit : getData()) {
            // The type is trimmed and compared ignoring case, so a stored type of " bedrijf "
            // still counts as a company.
            if(orgUnit.getType().trim().equalsIgnoreCase(OrgUnit.TYPE_COMPANY))
                companies.add(orgUnit);
        }
        return companies;
    }
    
    // --------------------------- Private classes  --------------------------
    
    private class OrgUnitEditor extends BorderPane {
        private final ListView<OrgUnit> orgUnitsOutlet;
        
        private OrgUnitEditor() {
            // Only items that are not rejected are listed, taken from getUnrejectedItems when the
            // editor is built.
            orgUnitsOutlet = new ListView<>(getUnrejectedItems());
            setStyle("-fx-background-color:black");
            
            final TitledPane centerContainer = new TitledPane();
            centerContainer.setText("Details");
            centerContainer.setCollapsible(false);
            centerContainer.setMaxHeight(Double.MAX_VALUE);
            centerContainer.setMaxHeight(Double.MAX_VALUE);
            
            orgUnitsOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<OrgUnit>() {
                @Override
                public void changed(ObservableValue<? extends OrgUnit> observable, OrgUnit oldValue, OrgUnit newValue) {
                    // Clearing the selection leaves the last shown editor in place; only a new
                    // selection replaces it, with a freshly built editor.
                    if(newValue != null)
                        centerContainer.setContent(newValue.getEditor());
                }
            });
            
            Label title = new Label("Automatic crawler.");
            title.getStyleClass().add("title");
            title.setMaxWidth(Double.MAX_VALUE);
            title.setTextAlignment(TextAlignment.CENTER);
            title.setAlignment(Pos.CENTER);
            BorderPane.setMargin(title, new Insets(5));
            
            BorderPane left = new BorderPane();
            left.setCenter(orgUnitsOutlet);
            TitledPane leftTitle = new TitledPane("Org Units", left);
            leftTitle.setCollapsible(false);
            leftTitle.setMaxWidth(Double.MAX_VALUE);
            leftTitle.setMaxHeight(Double.MAX_VALUE);
            // The details pane shows a placeholder message until a unit is selected.
            centerContainer.setContent(new NoSelection("Select an org unit to display its details here."));
            
            setLeft(leftTitle);
            setCenter(centerContainer);
        }
    }
}
