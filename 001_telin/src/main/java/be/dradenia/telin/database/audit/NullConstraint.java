/*
 * Counts the rows whose attribute is NULL; the inherited compile divides this by the table's row
 * count, so 3 NULLs in 10 rows gives 0.3, and an empty table gives 1.0.
 */
package be.dradenia.telin.database.audit;

import be.dradenia.telin.database.sql.DMLGenerator;

/**
 * A constaint that counts the number of `NULL` values in a column.
 */
public class NullConstraint extends DoubleConstraint {

    @Override
    protected String makeQuery(DMLGenerator generator) {
        String aName = generator.escapeName(this.attributeName);
        String sName = generator.escapeName(this.signatureName);
               
        // RESULT is DoubleConstraint's ROWS_SATISFIED, the column that compile reads.
        String sql = "SELECT COUNT(*) AS "+NullConstraint.RESULT+" ";
        sql += "FROM "+sName+" ";
        sql += "WHERE "+aName+" IS NULL";
        
        return sql;
    }

    @Override
    public String toString() {
        return "RATIO NULL VALUES";
    }
}
