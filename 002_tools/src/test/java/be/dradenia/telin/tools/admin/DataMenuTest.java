package be.dradenia.telin.tools.admin;

import be.dradenia.telin.tools.FxToolkit;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManager;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManagerRepository;
import be.dradenia.telin.tools.models.assets.person.Person;
import be.dradenia.telin.tools.models.assets.person.PersonManager;
import be.dradenia.telin.tools.models.excel.ExcelSheets;
import be.dradenia.telin.tools.utilities.StatusTextListener;
import be.dradenia.telin.tools.utilities.StatusTextManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static be.dradenia.telin.tools.DbRows.*;
import static be.dradenia.telin.tools.FxNodes.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Data menu of the root view: Reload... and Import excel..., against the databases.
 */
public class DataMenuTest {

    private static final int OUTPUT = 2;

    private final List<String> status = new CopyOnWriteArrayList<>();
    private final StatusTextListener listener = status::add;

    private static RootViewController root() throws Exception {
        return FxToolkit.onFx(() -> {
            RootViewController r = new RootViewController();
            new Scene(r, 1500, 800);
            return r;
        });
    }

    private static MenuItem dataItem(RootViewController root, String text) {
        for (MenuItem item : ((MenuBar) root.getTop()).getMenus().get(1).getItems()) {
            if (item.getText().equals(text)) {
                return item;
            }
        }
        throw new AssertionError(text);
    }

    private static boolean hasPerson(String firstname) {
        for (Person p : PersonManager.sharedInstance().getData()) {
            if (firstname.equals(p.getFirstname())) {
                return true;
            }
        }
        return false;
    }

    @AfterEach
    public void cleanUp() throws Exception {
        FxToolkit.onFx(() -> { closeAll(); return null; });
        StatusTextManager.removeStatusTextListener(listener);
        update(OUTPUT, "delete from person_org_unit where person_id in (select person_id from person where name like 'Tst%')");
        update(OUTPUT, "delete from person where name like 'Tst%'");
        update(OUTPUT, "delete from org_unit where name like 'Tst%'");
    }

    @Test
    public void reloadAsksThenReloadsEveryManager() throws Exception {
        RootViewController root = root();
        StatusTextManager.addStatusTextListener(listener);
        FxToolkit.onFx(() -> PersonManager.sharedInstance().getData());
        update(OUTPUT, "insert into person (name, surname) values ('TstReload', 'Tester')");

        FxToolkit.onFx(() -> { dataItem(root, "Reload...").fire(); return null; });
        Stage no = FxToolkit.onFx(() -> window("Warning"));
        FxToolkit.onFx(() -> { click(labeled(no.getScene().getRoot(), Button.class, "No")); return null; });
        waitFor("the dialog to close", 5000, () -> !no.isShowing());
        assertFalse(FxToolkit.onFx(() -> hasPerson("TstReload")));
        assertFalse(status.toString().contains("Reloaded"), status.toString());

        FxToolkit.onFx(() -> { dataItem(root, "Reload...").fire(); return null; });
        Stage yes = FxToolkit.onFx(() -> window("Warning"));
        FxToolkit.onFx(() -> { click(labeled(yes.getScene().getRoot(), Button.class, "Yes")); return null; });
        waitFor("the dialog to close", 5000, () -> !yes.isShowing());
        assertTrue(FxToolkit.onFx(() -> hasPerson("TstReload")));
        for (DatabaseObjectManager m : DatabaseObjectManagerRepository.sharedInstance().getManagers()) {
            assertTrue(status.contains("Reloaded all data from table: " + m.getTable()), status.toString());
        }
    }

    /** Opens Data > Import excel..., chooses the sheet and adds a binding per (column, table, attribute, multiple?). */
    private static Stage importer(RootViewController root, Workbook wb, String... bindings) throws Exception {
        FxToolkit.onFx(() -> { dataItem(root, "Import excel...").fire(); return null; });
        Stage importer = FxToolkit.onFx(() -> window("Import from Excel"));
        FxToolkit.onFx(() -> {
            Parent screen = importer.getScene().getRoot();
            ExcelSheets.choose(importer, wb, "tst-sheet.xlsx");
            List<ComboBox> combos = find(screen, ComboBox.class);
            for (int i = 0; i < bindings.length; i += 4) {
                for (Object column : combos.get(0).getItems()) {
                    if (column.toString().equals(bindings[i])) {
                        combos.get(0).getSelectionModel().select(column);
                    }
                }
                combos.get(1).getSelectionModel().select(bindings[i + 1]);
                combos.get(2).getSelectionModel().select(bindings[i + 2]);
                labeled(screen, CheckBox.class, "Multiple Values?").setSelected(bindings[i + 3].equals("multiple"));
                labeled(screen, Button.class, "Add binding").fire();
            }
            labeled(screen, Button.class, "Import").fire();
            return null;
        });
        return importer;
    }

    @Test
    public void excelImportLooksUpOrInsertsRowsAndRelatesThem() throws Exception {
        RootViewController root = root();
        // The blank row is skipped; the person with a NUL in the name fails to insert (logged) and
        // the import goes on with the next row.
        Workbook wb = ExcelSheets.sheet(
                new Object[]{"First", "Last", "Units"},
                new Object[]{"TstAnn", "Smith", "TstU1; TstU2"},
                new Object[]{null, null, null},
                new Object[]{"Tst\u0000Bad", "Nul", "TstU1"},
                new Object[]{"TstBob", "Jones", "TstU1"});
        for (int run = 0; run < 2; run++) {
            Stage importer = importer(root, wb, "First", "person", "name", "single", "Last", "person", "surname", "single",
                    "Units", "org_unit", "name", "multiple");
            waitFor("the import to finish", 30000, () -> !importer.isShowing() || window("Error") != null);
            assertNull(FxToolkit.onFx(() -> window("Error")));
        }
        assertEquals("TstAnn|Smith|Excel Import|tst-sheet.xlsx|f|f\nTstBob|Jones|Excel Import|tst-sheet.xlsx|f|f\n",
                text(OUTPUT, "select name, surname, ddcm_source_type, ddcm_source, ddcm_needs_review, ddcm_is_rejected from person where name like 'Tst%' order by name"));
        assertEquals("TstU1|Excel Import\nTstU2|Excel Import\n",
                text(OUTPUT, "select name, ddcm_source_type from org_unit where name like 'Tst%' order by name"));
        assertEquals("TstAnn|TstU1|Excel Import\nTstAnn|TstU2|Excel Import\nTstBob|TstU1|Excel Import\n",
                text(OUTPUT, "select p.name, o.name, r.ddcm_source_type from person_org_unit r join person p using (person_id)"
                        + " join org_unit o using (org_unit_id) where p.name like 'Tst%' order by 1, 2"));

        // A formula cell is imported with the value it computes.
        Workbook zips = ExcelSheets.sheet(new Object[]{"Unit", "Zip"}, new Object[]{"TstU3"});
        zips.getSheetAt(0).getRow(1).createCell(1).setCellFormula("9000+10");
        zips.getCreationHelper().createFormulaEvaluator().evaluateAll();
        Stage importer = importer(root, zips, "Unit", "org_unit", "name", "single", "Zip", "org_unit", "zip", "single");
        waitFor("the import to finish", 30000, () -> !importer.isShowing() || window("Error") != null);
        assertNull(FxToolkit.onFx(() -> window("Error")));
        assertEquals("TstU3|9010\n", text(OUTPUT, "select name, zip from org_unit where name = 'TstU3'"));
    }

    @Test
    public void failingImportShowsItsMessage() throws Exception {
        RootViewController root = root();
        importer(root, ExcelSheets.sheet(new Object[]{"City"}, new Object[]{"TstTown"}), "City", "org_unit", "city", "single");
        waitFor("the error dialog", 30000, () -> window("Error") != null);
        String message = FxToolkit.onFx(() -> find(window("Error").getScene().getRoot(), Text.class).get(0).getText());
        assertTrue(message.startsWith("An error occurred during the import:\nInvalid lookupkey"), message);
    }
}
