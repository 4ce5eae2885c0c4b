/*
 * Groups the queries for one extraction: a single QuerySchema for rows and an ordered list of
 * QuerySchema objects for columns, mapped to XML elements by JAXB.
 */
package be.dradenia.telin.xpath;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Access type NONE means JAXB maps only the two annotated fields, not the getters.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "ExtractionSchema")
@XmlRootElement(name = "ExtractionSchema")
public class ExtractionSchema {

    @XmlElement(name = "RowExtraction")
    private QuerySchema rowExtraction;

    @XmlElement(name = "ColumnExtraction")
    private ArrayList<QuerySchema> columnExtractionList;

    public ExtractionSchema() {
        // Starts with an empty list so addColumnExtraction works at once; JAXB also creates
        // instances through this constructor.
        columnExtractionList = new ArrayList<QuerySchema>();
    }

    public ExtractionSchema(QuerySchema rowExtraction, ArrayList<QuerySchema> columnExtractionList) {
        this.rowExtraction = rowExtraction;
        // The list is kept as given, not copied, so passing null makes addColumnExtraction throw a
        // NullPointerException.
        this.columnExtractionList = columnExtractionList;
    }

    public QuerySchema getRowExtraction() {
        return rowExtraction;
    }

    public void setRowExtraction(QuerySchema rowExtraction) {
        this.rowExtraction = rowExtraction;
    }

    public ArrayList<QuerySchema> getColumnExtractionList() {
        return columnExtractionList;
    }

    public void setColumnExtractionList(ArrayList<QuerySchema> columnExtractionList) {
        this.columnExtractionList = columnExtractionList;
    }

    public void addColumnExtraction(QuerySchema columnExtraction) {
        columnExtractionList.add(columnExtraction);
    }
}
