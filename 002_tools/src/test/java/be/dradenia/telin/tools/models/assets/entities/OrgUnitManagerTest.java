/*
 * Tests the org unit editor end to end against the OUTPUT database. A row is inserted with SQL and
 * the shared manager reloads. The editor then selects the new unit and checks its last-scan label.
 * Two pages are added through the add dialog, the website is changed, the first page is deleted,
 * the deep-scan box is cleared and the unit is saved. The org_unit row joined with its pages is
 * then compared to the expected values. All UI steps run through FxToolkit.onFx, and the inserted
 * row is deleted by name in a finally block.
 */
package be.dradenia.telin.tools.models.assets.entities;

import be.dradenia.telin.tools.FxNodes;
import be.dradenia.telin.tools.FxToolkit;
import be.dradenia.telin.tools.database.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Asset Management, Org Units: an org unit's website, related pages and deep-scan flag are edited
 * and saved to org_unit and org_unit_relevant_page.
 */
public class OrgUnitManagerTest {

    private static final String NAME = "test org unit";

    @Test
    @SuppressWarnings("unchecked")
    public void editAndSaveAnOrgUnit() throws Exception {
        try (Connection db = ConnectionManager.getConnection(ConnectionManager.OUTPUT_CONNECTION)) {
            // The fixed lastscan value is checked at the label assertion as "02/01/2020 03:04".
            // needsscan true shows up as the ticked deep-scan box.
            PreparedStatement insert = db.prepareStatement("insert into org_unit (name, org_unit_type, main_website, lastscan, needsscan) values (?, 'Bedrijf', 'http://127.0.0.1/old', 20200102030405, true)");
            insert.setString(1, NAME);
            insert.executeUpdate();
            try {
                FxToolkit.onFx(() -> {
                    // The row was inserted with SQL, so the manager must reload before the editor
                    // can list it.
                    OrgUnitManager.sharedInstance().reloadData();
                    return null;
                });
                Node editor = FxToolkit.onFx(() -> {
                    Node e = OrgUnitManager.sharedInstance().getOrgUnitEditor();
                    new Scene((Parent) e, 1200, 700);
                    ListView<OrgUnit> units = FxNodes.find(e, ListView.class).get(0);
                    // The unit is picked by name because the list can also hold other org units.
                    units.getSelectionModel().select(units.getItems().filtered(u -> NAME.equals(u.getName())).get(0));
                    return e;
                });
                assertTrue(FxToolkit.onFx(() -> FxNodes.find(editor, Label.class).stream().anyMatch(l -> "02/01/2020 03:04".equals(l.getText()))));
                addPage(editor, "http://127.0.0.1/one");
                addPage(editor, "http://127.0.0.1/two");
                FxToolkit.onFx(() -> {
                    FxNodes.find(editor, TextField.class).get(0).setText("http://127.0.0.1/site");
                    // The second ListView holds the pages. Deleting index 0 removes "one", so only
                    // "two" is expected in the saved rows.
                    FxNodes.find(editor, ListView.class).get(1).getSelectionModel().select(0);
                    FxNodes.button(editor, "Delete").fire();
                    CheckBox deepScan = FxNodes.find(editor, CheckBox.class).get(0);
                    assertTrue(deepScan.isSelected());
                    deepScan.setSelected(false);
                    FxNodes.button(editor, "Save").fire();
                    return null;
                });
                // The join gives one row per remaining page. main_website is changed, needsscan
                // becomes false from the cleared box, and lastscan keeps its inserted value.
                assertEquals("[http://127.0.0.1/site false false 20200102030405 http://127.0.0.1/two]", rows(db));
            } finally {
                PreparedStatement delete = db.prepareStatement("delete from org_unit where name = ?");
                delete.setString(1, NAME);
                delete.executeUpdate();
            }
        }
    }

    /**
     * Opens the Add... dialog, waits with flush, types the URL and fires an ActionEvent on the
     * field to confirm. A second flush lets the dialog close before the next step.
     */
    private static void addPage(Node editor, String url) throws Exception {
        FxToolkit.onFx(() -> {
            FxNodes.button(editor, "Add...").fire();
            return null;
        });
        FxToolkit.flush();
        FxToolkit.onFx(() -> {
            TextField input = FxNodes.find(FxNodes.window("Add new page").getScene().getRoot(), TextField.class).get(0);
            input.setText(url);
            input.fireEvent(new ActionEvent());
            return null;
        });
        FxToolkit.flush();
    }

    /**
     * Renders each joined row as "website needsscan ddcm_needs_review lastscan url", so the whole
     * result compares as one string.
     */
    private static String rows(Connection db) throws Exception {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement("select o.main_website, o.needsscan, o.ddcm_needs_review, o.lastscan, p.url "
                + "from org_unit o join org_unit_relevant_page p on p.fk_org_unit = o.org_unit_id where o.name = ?")) {
            ps.setString(1, NAME);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(rs.getString(1) + " " + rs.getBoolean(2) + " " + rs.getBoolean(3) + " " + rs.getLong(4) + " " + rs.getString(5));
                }
            }
        }
        return rows.toString();
    }
}
