package be.dradenia.telin.tools.models.excel;

/**
 * A column of an Excel sheet: the text of its header cell and the cell index of the column.
 */
public class ExcelColumn {

    private final String name;
    private final int index;

    public ExcelColumn(String headerName, int cellIndex) {
        this.name = headerName;
        this.index = cellIndex;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return name;
    }

}
