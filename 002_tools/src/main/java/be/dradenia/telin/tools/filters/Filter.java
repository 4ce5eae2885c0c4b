/*
 * Tests a string value against the records returned by a database query. The value passes when it
 * contains any field value of any record. The attribute name and the hard flag are JavaFX
 * properties so that a display binding can track them, while the query itself is fixed. Query
 * results are fetched on the first call to passed and reused afterwards, as long as the result
 * list is non-empty.
 */
package be.dradenia.telin.tools.filters;

import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.tools.database.managers.QueryManager;
import be.dradenia.telin.tools.utilities.WordExtractor;

import java.util.ArrayList;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableStringValue;

public class Filter {
    private final StringProperty attribute;
    private final Query query;
    private final BooleanProperty hard;
    
    private final ArrayList<ComplexObject> evaluatedQuery;
    
    
    public Filter(String attribute, Query query, boolean hard) {
        super();
        
        this.attribute = new SimpleStringProperty(attribute);
        this.query = query;
        this.hard = new SimpleBooleanProperty(hard);
        
        evaluatedQuery = new ArrayList<>();
    }
    
    
    public Query getQuery() {
        return query;
    }
    
    
    public StringProperty attributeProperty() {
        return attribute;
    }
    
    
    public BooleanProperty hardProperty() {
        return hard;
    }
    
    
    public String getAttribute() {
        return attribute.getValue();
    }
    
    
    public boolean isHard() {
        return hard.getValue();
    }
    
    
    public boolean passed(String value) {
        if (value == null) {
            return false;
        }
        
        // The cache counts as unfilled while it is empty, so a query that yields no records is
        // evaluated again on every call.
        if (evaluatedQuery.isEmpty()) {
            // keep the records from the first evaluation in memory
            evaluatedQuery.addAll(QueryManager.sharedInstance().evaluateQuery(query));
        }
        
        for (ComplexObject record : evaluatedQuery) {
            for (Object possibleMatch : record.values()) {
                if (possibleMatch.toString() != null && WordExtractor.contains(value.replaceAll("\\xA0", " "), possibleMatch.toString(), false)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    
    /**
     * The result is a live binding: edits to the attribute or hard property change the text, e.g.
     * "city must contain any …" becomes "city should contain any …" when hard turns false. The
     * query text is captured only once, when this method is called.
     */
    public ObservableStringValue displayName() {
        return Bindings.concat(attributeProperty(),
                Bindings.when(hard)
                .then(" must contain any ")
                .otherwise(" should contain any "),
                query.toString());
    }
}
