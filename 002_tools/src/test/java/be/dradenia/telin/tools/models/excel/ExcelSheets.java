package be.dradenia.telin.tools.models.excel;

import java.lang.reflect.Field;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Test helper for the Excel importers: builds a one-sheet workbook and hands it to an importer
 * window the way its "Select file..." handler does after the (native, untestable) file chooser.
 */
public final class ExcelSheets {

    private ExcelSheets() {
    }

    /** A workbook whose first sheet holds the given rows; the first row is the header. */
    public static Workbook sheet(Object[]... rows) {
        Workbook wb = new XSSFWorkbook();
        org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet("data");
        for (int i = 0; i < rows.length; i++) {
            Row row = sheet.createRow(i);
            for (int j = 0; j < rows[i].length; j++) {
                Object v = rows[i][j];
                if (v instanceof Number) {
                    row.createCell(j).setCellValue(((Number) v).doubleValue());
                } else if (v != null) {
                    row.createCell(j).setCellValue(v.toString());
                }
            }
        }
        return wb;
    }

    /**
     * What "Select file..." does once a file is chosen: keeps the workbook and the file name and
     * lists the header cells as columns. Call on the FX thread.
     */
    @SuppressWarnings("unchecked")
    public static void choose(Stage importer, Workbook wb, String fileName) throws Exception {
        ((ObjectProperty<Workbook>) field(importer, "workbookProperty")).setValue(wb);
        Field name = importer.getClass().getDeclaredField("fileName");
        name.setAccessible(true);
        name.set(importer, fileName);
        List<ExcelColumn> columns = (List<ExcelColumn>) field(importer, "columns");
        columns.clear();
        Row header = wb.getSheetAt(0).getRow(0);
        for (int j = 0; j < header.getLastCellNum(); j++) {
            Cell cell = header.getCell(j);
            if (cell != null) {
                columns.add(new ExcelColumn(cell.getStringCellValue(), j));
            }
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
