/*
 * Builds DDL statements as strings for one vendor, read from the inherited vendor field, with
 * names quoted through the inherited escapeName. It covers CREATE TABLE with its columns, keys and
 * unique constraints; foreign keys added later through ALTER TABLE; drops; and, for the
 * sequence-based autoincrement case, a sequence with an insert trigger.
 */
package be.dradenia.telin.database.sql;

import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Signature;

public class DDLGenerator extends SQLGenerator {

    /**
     * Builds the full CREATE TABLE statement: each column with its type and nullability, then an
     * optional PRIMARY KEY clause, then one unique clause per unique column, closed with ");".
     */
    public String generateCreateTable(String schemaName, Signature signature) {
        //The columns statement
        String statement="CREATE TABLE "+escapeName(schemaName)+"."+escapeName(signature.getName())+" (";

        // Counts the columns written so far, so that a comma is left out after the last one. This
        // assumes keySet and getAttributeNames have the same size.
        int columns=0;
        for (String columnName : signature.keySet()) {
            // The attribute properties are cast straight to String and Boolean, so they must hold
            // those types.
            String datatype=(String)signature.getAttributeProperty(columnName, "datatype"); //NOI18N

            if (signature.getAttributeProperty(columnName, "is_autoincrement")!=null  &&  //NOI18N
                    ((Boolean)signature.getAttributeProperty(columnName, "is_autoincrement"))) { //NOI18N

                // For PostGreSQL, an autoincrement column's type is replaced by bigserial,
                // whatever datatype was stored.
                if (vendor!=null && vendor.equals("PostGreSQL")) {
                    datatype="bigserial"; //NOI18N
                }
            }

            //Missing or plain varchar datatypes get a default length
            if (datatype==null || datatype.toUpperCase().equals("VARCHAR"))
                datatype="VARCHAR(75)";

            // For example, a column with no datatype becomes its escaped name followed by
            // "VARCHAR(75) NULL".
            statement+=escapeName(columnName)+" "+datatype+" ";

            //Add is_nullable:false, is null and not null, null is the default
            if (signature.isKeyAttribute(columnName) ||                               // primary key columns are never NULL
                (signature.get(columnName).containsKey("is_nullable") &&
                 ((Boolean)signature.getAttributeProperty(columnName, "is_nullable")==false)))
                statement+="NOT NULL"; //NOI18N

            else
                statement+="NULL"; //NOI18N

                    //Add autoincrement or identity
            if (signature.getAttributeProperty(columnName, "is_autoincrement")!=null &&
                ((Boolean)signature.getAttributeProperty(columnName, "is_autoincrement"))==true) {
                // Only MySQL and SQLServer add a keyword here; other vendors get none.
                if (vendor!=null) {
                    if (vendor.equals("MySQL")) { //NOI18N
                        statement+=" AUTO_INCREMENT";
                    } else if (vendor.equals("SQLServer")) { //NOI18N
                        statement+=" IDENTITY";
                    }
                         //sequence for oracle generated directly after  all things are created ( generateCreateSequence )
                }
            }

            //Increment columnCount
            columns++;

            //Add a comma to separate columns, except if it's the last one
            if (columns!=signature.getAttributeNames().size())
                statement+=", "; //NOI18N

        }

        //Add primary key
        if (signature.getPrimaryKey()!=null && !signature.getPrimaryKey().isEmpty()) {
            // The clause starts with a comma because it follows the last column definition.
            statement+=", PRIMARY KEY ("; //NOI18N

            int keyColumns=0;
            for (String keyColumnName : signature.getPrimaryKey()) {
                statement+=escapeName(keyColumnName);

                keyColumns++;
                // The last key column closes the clause with ") ".
                if (keyColumns!=signature.getPrimaryKey().size())
                    statement+=", "; //NOI18N
                else
                    statement+=") "; //NOI18N
            }
        }

        //Add is_unique
        for (String columnName : signature.keySet()) {
            if (signature.getAttributeProperty(columnName, "is_unique")!=null &&  //NOI18N
                    ((Boolean)signature.getAttributeProperty(columnName, "is_unique"))) {

                // PostGreSQL gets a named UNIQUE constraint; every other vendor gets a UNIQUE
                // INDEX. Both are named column + "_unique_constraint".
                if (vendor.equals("PostGreSQL")) {
                    statement+=", CONSTRAINT "+escapeName(columnName.concat("_unique_constraint"))
                                +" UNIQUE ("+escapeName(columnName)+")";
                } else {
                    statement+=", UNIQUE INDEX "+escapeName(columnName.concat("_unique_constraint"))
                                +" ("+escapeName(columnName)+" ASC)";
                }
            }
        }

        // Closes the column list opened after the table name.
        statement=statement.concat(");");

        return statement;
    }

    /**
     * Builds ALTER TABLE ... ADD CONSTRAINT ... FOREIGN KEY, pairing each base column key of the
     * reference with the referenced column it maps to.
     */
    public String generateAlterTable(String schemaName, String signatureName, Reference reference) {
        String referenced=reference.getReferenced().getName();
        if (reference.getName()==null) {
            // setName writes the generated name back into the reference, so a later
            // generateDropConstraint uses the same name. Oracle names longer than 30 characters
            // are replaced the same way.
            reference.setName("FK_"+System.nanoTime()); //NOI18N
        } else if (vendor.equals("Oracle") && reference.getName().length() > 30) {
            reference.setName("FK_"+System.nanoTime()); //NOI18N
        }
        String statement="ALTER TABLE "+escapeName(schemaName)+"."+escapeName(signatureName)
                                        +" ADD CONSTRAINT "+reference.getName()+" "; //NOI18N

        //Add the columns
        statement+="FOREIGN KEY "; //NOI18N

        String baseColumns="("; //NOI18N
        String refColumns="("; //NOI18N

        int columns=0;
        // Each map entry contributes one base column and its matching referenced column, both
        // lists in the same order.
        for (String baseColumn : reference.keySet()) {
            baseColumns+=escapeName(baseColumn);
            refColumns+=escapeName(reference.get(baseColumn));

            columns++;
            if (columns!=reference.size()) {
                baseColumns+=", "; //NOI18N
                refColumns+=", "; //NOI18N
            } else {
                baseColumns+=") "; //NOI18N
                refColumns+=") "; //NOI18N
            }
        }

        statement+=baseColumns+"REFERENCES "+escapeName(schemaName)+"."+escapeName(referenced)+" "+refColumns; //NOI18N

        //Add the on delete and on update clauses
        if (vendor.equals("Oracle")) {
            // For Oracle, only SET NULL and CASCADE are written as ON DELETE; any other value, and
            // ON UPDATE in all cases, are left out.
            if (reference.getOnDelete().equals("SET NULL") || reference.getOnDelete().equals("CASCADE")) {
                statement+="ON DELETE "+reference.getOnDelete()+";"; //NOI18N
            } else {
                statement+=";"; //NOI18N
            }
        } else {
            // Every other vendor gets both clauses, copied from the reference as given.
            statement+="ON DELETE "+reference.getOnDelete()+" "+"ON UPDATE "+reference.getOnUpdate()+";"; //NOI18N
        }

        return statement;
    }

    public String generateDropConstraint(String schemaName, String signatureName, Reference reference) {
        // MySQL drops a foreign key with DROP FOREIGN KEY; the others use DROP CONSTRAINT.
        if (vendor.equals("MySQL")) {
            return "ALTER TABLE "+escapeName(schemaName)+"."+escapeName(signatureName)
                  +" DROP FOREIGN KEY "+escapeName(reference.getName())+";";
        }
        return "ALTER TABLE "+escapeName(schemaName)+"."+escapeName(signatureName)
                      +" DROP CONSTRAINT "+escapeName(reference.getName())+";";
    }

    public String generateDropTable(String schemaName, String signatureName) {
        return "DROP TABLE "+escapeName(schemaName)+"."+escapeName(signatureName)+";";
    }

    /**
     * The sequence counts up by 1 from 1.
     */
    public String generateCreateSequence(String schemaName, String sequenceName) {
        return "CREATE SEQUENCE "+escapeName(schemaName)+"."+escapeName(sequenceName)
                  +" MINVALUE 1 MAXVALUE 99999999999 INCREMENT BY 1 START WITH 1";
    }

    /**
     * The trigger fills the column from the sequence's NEXTVAL only when the inserted value is
     * NULL, so an explicit value is kept.
     */
    public String generateCreateSequenceTrigger(String schemaName, String triggerName, String sequenceName, String signatureName, String attributeName) {
        return "CREATE OR REPLACE TRIGGER " + escapeName(schemaName)+"."+escapeName(triggerName) + " BEFORE INSERT ON " +
                escapeName(schemaName)+"."+escapeName(signatureName) + " " + " BEGIN IF :NEW." + escapeName(attributeName)
                + " IS NULL THEN" + " SELECT " + escapeName(schemaName) + "." + escapeName(sequenceName) + ".NEXTVAL INTO :NEW." + escapeName(attributeName)
                + " FROM DUAL;" + " END IF; END;";
    }

}
