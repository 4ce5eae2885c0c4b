package be.dradenia.telin.database.sql;

import be.dradenia.telin.database.sql.conditions.SQLConditionCompiler;
import be.dradenia.telin.database.sql.conditions.SQLConditionConjunction;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds SELECT statements. Identifiers pass through escapeName and values through stringValue.
 */
public class DMLGenerator extends SQLGenerator {

    //Count all rows of "table"
    public String generateCountAllCode(String tableName) {
        return "SELECT COUNT(*) FROM "+super.escapeName(tableName); //NOI18N
    }

    //Generate a select on the projected columns from "table"
    public String generateSelectFromCode(Set<String> projection, String table, boolean distinct) {
        String selectClause=makeSelectClause(projection);
        
        return "SELECT "+(distinct?"DISTINCT ":"")+selectClause+" FROM "+super.escapeName(table); //NOI18N
    }

    //Generate select with only a subset of attributes, and where conditions
    public String generateSelectFromWhereCode(Set<String> projection, String table, Map<String, Object> equiConditions) {
        //Limit to attributes in the select statement if projection is not null
        String selectClause=makeSelectClause(projection);

        //Add all conditions
        String whereClause="";
        // Entries are joined as attr=value with AND. equiConditions must be non-empty, otherwise
        // lastIndexOf returns -1 and substring throws.
        for (String attribute : equiConditions.keySet()) {
            Object value=equiConditions.get(attribute);
            whereClause+=super.escapeName(attribute)+"="+stringValue(value,false)+" AND "; //NOI18N
        }
        
        //Remove last AND
        whereClause=whereClause.substring(0, whereClause.lastIndexOf(" AND ")); //NOI18N

        return "SELECT "+selectClause+" FROM "+super.escapeName(table)+" WHERE "+whereClause; //NOI18N
    }

    //Generate select with only a subset of attributes, and sql conditions
    public String generateSelectFromWhereCode(Set<String> projection, String table, List<SQLConditionConjunction> listOfConjunctions) {
        //Limit to attributes in the select statement if projection is not null
        String selectClause=makeSelectClause(projection);

        //Generate where clause
        String whereClause=SQLConditionCompiler.compile(listOfConjunctions, this);

        return "SELECT "+selectClause+" FROM "+super.escapeName(table)+" WHERE "+whereClause; //NOI18N
    }

    /**
     * Both bounds are inclusive, giving attr >= lower AND attr <= upper.
     */
    public String generateSelectFromWhereInRangeCode(Set<String> projection, String table, String rangeAttribute, Object lower, Object upper) {
        //Limit to attributes in the select statement if projection is not null
        String selectClause=makeSelectClause(projection);

        //Add all conditions
        String whereClause=""+ //not a NOP
            super.escapeName(rangeAttribute)+" >= "+stringValue(lower,false)+" AND "+super.escapeName(rangeAttribute)+" <= "+stringValue(upper,false); //NOI18N

        return "SELECT "+selectClause+" FROM "+super.escapeName(table)+" WHERE "+whereClause; //NOI18N
    }

    public String generateSelectFromWhereInCode(Set<String> projection, String table, String inAttribute, Set values) {
        //Limit to attributes in the select statement if projection is not null
        String selectClause=makeSelectClause(projection);

        //Add all conditions
        String whereClause=""+ //not a NOP
            super.escapeName(inAttribute)+" IN (";

        // values must be non-empty. Otherwise no comma is added and the trimming substring below
        // fails.
        for (Object o : values) {
            whereClause+=stringValue(o,false)+","; //NOI18N
        }

        //Remove last comma
        whereClause=whereClause.substring(0, whereClause.lastIndexOf(",")); //NOI18N
        whereClause+=")"; //NOI18N

        return "SELECT "+selectClause+" FROM "+super.escapeName(table)+" WHERE "+whereClause; //NOI18N
    }

    /**
     * Generate the select clause part of an select statement.
     *
     * If the projection is null all attributes will be included into the statement
     *
     * @param projection set of attributes
     * @return select clause
     */
    private String makeSelectClause(Set<String> projection) {
        // A null projection selects "*". An empty set leaves no comma to trim, and substring(0,
        // -1) throws. Column order follows the set's iteration order.
        String selectClause="";

        if (projection == null) {
            selectClause="*"; //NOI18N
        } else {
            for (String attribute : projection) {
                selectClause+=super.escapeName(attribute)+", "; //NOI18N
            }

            selectClause=selectClause.substring(0, selectClause.lastIndexOf(",")); //NOI18N
        }
        
        return selectClause;
    }
}
