/*
 * Reads a database catalog through JDBC and builds a Schema of table signatures, with column
 * properties, primary keys, foreign-key references, Oracle sequences and row counts. schematize
 * picks a vendor-specific SQL text for each step from getOracleQuery, getSQLServerQuery,
 * getMySQLQuery or getPostGreSQLQuery. It then runs makeSchema, addPrimaryKeys, addForeignKeys
 * and, for Oracle, addSequences on a single Statement, in that order. Configured filters, optional
 * missing-reference detection and addRowCounts then refine the result. The filter list and the
 * missing-reference flag are JAXB-bound, so a Schematizer can be configured from XML.
 */
package be.dradenia.telin.database.schema;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.DBConnectionInfo;
import be.dradenia.telin.database.sql.SQLGenerator;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Schematizer")  
@XmlRootElement(name = "Schematizer")
public class Schematizer {

    /**
     * Result-set column labels read by the make/add methods; every vendor query aliases its output
     * columns to these exact names so one parser serves all vendors.
     */
    public static final String TABLE_NAME = "TABLE_NAME";
    public static final String TABLE_TYPE = "TABLE_TYPE";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String DATA_TYPE = "DATA_TYPE";
    public static final String IS_NULLABLE = "IS_NULLABLE";
    public static final String CONSTRAINT_NAME = "CONSTRAINT_NAME";
    public static final String LEFT_TABLE_NAME = "LEFT_TABLE_NAME";
    public static final String RIGHT_TABLE_NAME = "RIGHT_TABLE_NAME";
    public static final String LEFT_COLUMN_NAME = "LEFT_COLUMN_NAME";
    public static final String RIGHT_COLUMN_NAME = "RIGHT_COLUMN_NAME";
    public static final String INDEX_NAME = "INDEX_NAME";
    public static final String DELETE_RULE = "DELETE_RULE";
    public static final String UPDATE_RULE = "UPDATE_RULE";
    public static final String ORACLE_SEQUENCE_NAME = "ORACLE_SEQUENCE_NAME";
    public static final String DEFAULT_VALUE = "DEFAULT_VALUE";
    
    /**
     * Selectors passed to the get*Query methods; a selector a vendor method has no case for yields
     * an empty string.
     */
    public static final int COLUMN_QUERY = 0;
    public static final int PRIMARY_KEY_QUERY = 1;
    public static final int FOREIGN_KEY_QUERY = 2;
    public static final int INDEX_QUERY = 3;
    public static final int ORACLE_SEQUENCE_QUERY = 4;

    /**
     * Signatures survive schematize only if every filter in this list accepts them; serialized as
     * repeated Filter elements.
     */
    @XmlElement(name = "Filter")
    protected ArrayList<SignatureFilter> listOfFilters;
    
    /**
     * When true, schematize asks a ReluctantReferenceFinder for references the catalog did not
     * declare and appends them to the matching signatures.
     */
    @XmlAttribute
    protected boolean findMissingReferences;
    
    /**
     * Not serialized, so it is created in the constructor; its vendor is set at the start of
     * schematize and later used to quote table names in addRowCounts.
     */
    @XmlTransient
    protected SQLGenerator codeGenerator;
   
    public Schematizer() {
	this.codeGenerator = new SQLGenerator();
	this.listOfFilters = new ArrayList<SignatureFilter>();
	this.findMissingReferences = false;
    }   
    
    /**
     * Vendor names are matched exactly; any other value leaves all queries empty. Row counts are
     * taken last, so only tables that passed the filters are counted.
     */
    public Schema schematize(DBConnectionInfo cInfo) throws SQLException, MalformedURLException, ClassNotFoundException, InstantiationException, IllegalAccessException {
	
	DBBinder binder = new DBBinder(cInfo);
	// Must run before addRowCounts, which relies on the generator quoting names for this vendor.
	this.codeGenerator.setVendor(cInfo.getVendor());
	
	Connection connection = binder.getConnection("ISO8859_1");
	
	String columnQuery = "";
	String primaryKeyQuery = "";
	String foreignKeyQuery = "";
	String sequenceQuery = "";
	String schemaName = cInfo.getSchemaName();

	if (cInfo.getVendor().equals("Oracle")) {
	    columnQuery = getOracleQuery(COLUMN_QUERY);
	    primaryKeyQuery = getOracleQuery(PRIMARY_KEY_QUERY);
	    foreignKeyQuery = getOracleQuery(FOREIGN_KEY_QUERY);
	    sequenceQuery = getOracleQuery(ORACLE_SEQUENCE_QUERY);
	} else if (cInfo.getVendor().equals("SQLServer")) {
	    columnQuery = getSQLServerQuery(COLUMN_QUERY, schemaName);
	    primaryKeyQuery = getSQLServerQuery(PRIMARY_KEY_QUERY, schemaName);
	    foreignKeyQuery = getSQLServerQuery(FOREIGN_KEY_QUERY, schemaName);
	} else if (cInfo.getVendor().equals("MySQL")) {
	    columnQuery = getMySQLQuery(COLUMN_QUERY, schemaName);
	    primaryKeyQuery = getMySQLQuery(PRIMARY_KEY_QUERY, schemaName);
	    foreignKeyQuery = getMySQLQuery(FOREIGN_KEY_QUERY, schemaName);
	} else if (cInfo.getVendor().equals("PostGreSQL")) {
	  columnQuery = getPostGreSQLQuery(COLUMN_QUERY, schemaName);
	  primaryKeyQuery = getPostGreSQLQuery(PRIMARY_KEY_QUERY, schemaName);
	  foreignKeyQuery = getPostGreSQLQuery(FOREIGN_KEY_QUERY, schemaName);
	}

	// The nested finally blocks close the statement and then the connection even when a step
	// throws, and the one statement is reused by every step.
	try {
	Statement stmt = connection.createStatement();
	try {
	// Order matters: makeSchema creates the signatures, and the key steps look tables up in the
	// map it returns.
	Schema schema = makeSchema(stmt, columnQuery, schemaName, cInfo.getVendor());  
	schema = addPrimaryKeys(stmt, primaryKeyQuery, schema);
	schema = addForeignKeys(stmt, foreignKeyQuery, schema);
	
	// Only makeSchema decides the subtype, creating an OracleSchema when the vendor is Oracle, so
	// sequences are read just for that vendor.
	if(schema instanceof OracleSchema){
	    schema = addSequences(stmt, sequenceQuery, (OracleSchema)schema);
	}

	// drop every signature that is rejected by at least one filter
	if ((this.listOfFilters != null) && (schema != null)) {
	    List<Signature> listOfSignatures = schema.getSignatures();
	    for (int i = 0; i < listOfSignatures.size(); i++) {
		Signature signature = listOfSignatures.get(i);

		for (int j = 0; j < this.listOfFilters.size(); j++) {
		    SignatureFilter filter = this.listOfFilters.get(j);

		    // One rejecting filter is enough; break skips the remaining filters for an already
		    // removed signature.
		    if (!filter.accept(signature)) {
			schema.removeSignature(signature);
			break;
		    }
		}
	    }
	}

	if (this.findMissingReferences) {

	    ReferenceFinder referenceFinder = new ReluctantReferenceFinder();
	    Map<String, List<Reference>> missingReferences = referenceFinder.findMissingReferences(schema);

	    // Only signatures still in the schema after filtering receive found references.
	    for (String signatureName : schema.keySet()) {

		if (missingReferences.containsKey(signatureName)) {

		    List<Reference> references = missingReferences.get(signatureName);

		    for (int i = 0; i < references.size(); i++) {

			Reference reference = references.get(i);

			schema.get(signatureName).getReferences().add(reference);
		    }
		}
	    }
	}

	schema = addRowCounts(stmt, schema);

	return schema;
	} finally {
	stmt.close();
	}
	} finally {
	connection.close();
	}
    }

    /**
     * Reads the user_* dictionary views, so it covers the connected user's own objects and takes
     * no schema name.
     */
    protected String getOracleQuery(int queryType) {

	switch (queryType) {

            case Schematizer.COLUMN_QUERY: {

		String columnQuery = "SELECT TABLE_NAME, ";
		columnQuery += "COLUMN_NAME, ";
		columnQuery += "DATA_TYPE, ";
		// Oracle stores nullability as 'Y'/'N'; DECODE turns 'N' into 'NO' and anything else into
		// 'YES', the form makeSchema compares against.
		columnQuery += "DECODE(NULLABLE, 'N', 'NO', 'YES') as IS_NULLABLE, ";
                columnQuery += "DATA_DEFAULT as DEFAULT_VALUE, ";
		columnQuery += "'BASE_TABLE' as TABLE_TYPE";
		// Sorting by table name keeps each table's columns in consecutive rows, which makeSchema
		// needs to group them.
		columnQuery += " FROM user_tab_columns ORDER BY TABLE_NAME";

		return columnQuery;
	    }
            case Schematizer.PRIMARY_KEY_QUERY: {

		String primaryKeyQuery = "SELECT ac.TABLE_NAME, COLUMN_NAME ";
		primaryKeyQuery += "FROM USER_CONS_COLUMNS acc JOIN USER_CONSTRAINTS ac ON acc.CONSTRAINT_NAME = ac.CONSTRAINT_NAME ";
		primaryKeyQuery += "WHERE CONSTRAINT_TYPE = 'P' ";
		primaryKeyQuery += "ORDER BY ac.TABLE_NAME";

		return primaryKeyQuery;
	    }
            case Schematizer.FOREIGN_KEY_QUERY: {

		// Ordered by constraint name so that each multi-column constraint arrives as consecutive
		// rows, which addForeignKeys merges into one reference.
		String foreignKeyQuery = "SELECT ucc1.constraint_name as CONSTRAINT_NAME, ";
		foreignKeyQuery += "ucc1.table_name as LEFT_TABLE_NAME, ";
		foreignKeyQuery += "ucc1.column_name as LEFT_COLUMN_NAME, ";
		foreignKeyQuery += "ucc2.table_name as RIGHT_TABLE_NAME, ";
		foreignKeyQuery += "ucc2.column_name as RIGHT_COLUMN_NAME, ";
		foreignKeyQuery += "uc.delete_rule as DELETE_RULE, ";
		foreignKeyQuery += "'NO_ACTION' as UPDATE_RULE ";
		foreignKeyQuery += "FROM USER_CONSTRAINTS uc ";
		foreignKeyQuery += "JOIN USER_CONS_COLUMNS ucc1 ON (uc.constraint_name = ucc1.constraint_name AND uc.constraint_type = 'R') ";
		foreignKeyQuery += "JOIN USER_CONSTRAINTS uc2 ON (uc.r_constraint_name = uc2.constraint_name) ";
		// Joining on position pairs the n-th referencing column with the n-th column of the
		// referenced key constraint.
		foreignKeyQuery += "JOIN USER_CONS_COLUMNS ucc2 ON (uc2.constraint_name = ucc2.constraint_name and ucc1.position = ucc2.position) ORDER BY ucc1.constraint_name";

		return foreignKeyQuery;
	    }
            case Schematizer.INDEX_QUERY: {
		String indexQuery = "SELECT TABLE_NAME, COLUMN_NAME, INDEX_NAME";
		indexQuery += " FROM user_ind_columns";

		return indexQuery;
	    }
            case Schematizer.ORACLE_SEQUENCE_QUERY: {
		String sequenceQuery = "SELECT SEQUENCE_NAME AS ORACLE_SEQUENCE_NAME FROM user_sequences";

		return sequenceQuery;
	    }
	}

	return "";
    }

    /**
     * schemaName is not used in any of these queries.
     */
    protected String getSQLServerQuery(int queryType, String schemaName) {

	switch (queryType) {

            case Schematizer.COLUMN_QUERY: {

		// is_nullable is a bit here, so the CASE maps 1 to 'YES' and 0 to 'NO'; OBJECT_DEFINITION
		// returns the default constraint's text, or null when a column has none.
		String columnQuery = "SELECT t.name as TABLE_NAME, c.name as COLUMN_NAME, ty.name as DATA_TYPE, "
			+ "(CASE c.is_nullable WHEN 1 THEN 'YES' ELSE 'NO' END) as IS_NULLABLE, "
			+ "OBJECT_DEFINITION(c.default_object_id) as DEFAULT_VALUE, "
			+ "'BASE TABLE' as TABLE_TYPE ";

		columnQuery += "FROM sys.tables t ";
		columnQuery += "JOIN sys.columns c ON (t.object_id = c.object_id) ";
		columnQuery += "JOIN sys.types ty ON (c.user_type_id = ty.user_type_id) ";
		// Type 'U' keeps user tables only.
		columnQuery += "WHERE t.type = 'U' ";
		columnQuery += "ORDER BY t.name";

		return columnQuery;
	    }
            case Schematizer.PRIMARY_KEY_QUERY: {

		String primaryKeyQuery = "SELECT k.table_name as TABLE_NAME, k.column_name as COLUMN_NAME ";
		
		primaryKeyQuery += "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ";
		primaryKeyQuery += "JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t ON (k.constraint_name = t.constraint_name) ";
		primaryKeyQuery += "WHERE t.constraint_type = 'PRIMARY KEY' ORDER BY k.table_name";

		return primaryKeyQuery;
	    }
            case Schematizer.FOREIGN_KEY_QUERY: {

		// SET DEFAULT is reported as SET NULL; other rules pass through unchanged.
		String foreignKeyQuery = "SELECT r.constraint_name AS CONSTRAINT_NAME, "
			+ "k.table_name AS LEFT_TABLE_NAME, "
			+ "k.column_name AS LEFT_COLUMN_NAME, "
			+ "kk.table_name AS RIGHT_TABLE_NAME, "
			+ "kk.column_name AS RIGHT_COLUMN_NAME, "
			+ "CASE r.update_rule WHEN 'SET DEFAULT' THEN 'SET NULL' ELSE r.update_rule END AS UPDATE_RULE, "
			+ "CASE r.delete_rule WHEN 'SET DEFAULT' THEN 'SET NULL' ELSE r.delete_rule END AS DELETE_RULE ";

		foreignKeyQuery += "FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r ";
		foreignKeyQuery += "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k  ON (r.constraint_name = k.constraint_name) ";
		// Matching ordinal positions pairs referencing and referenced columns of composite keys.
		foreignKeyQuery += "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE kk ON (r.unique_constraint_name = kk.constraint_name and k.ordinal_position = kk.ordinal_position) ORDER BY r.constraint_name";


		return foreignKeyQuery;
	    }
            case Schematizer.INDEX_QUERY: {

		String indexQuery = "SELECT t.name as TABLE_NAME, c.name as COLUMN_NAME, i.name AS INDEX_NAME";
		indexQuery += " FROM sys.tables t ";
		indexQuery += "JOIN sys.columns c ON (t.object_id = c.object_id) ";
		indexQuery += "JOIN sys.indexes i on i.object_id = t.object_id ";
		indexQuery += "JOIN sys.index_columns ic on ic.object_id = t.object_id ";
		indexQuery += "WHERE t.type = 'U'";

		return indexQuery;
	    }
	}

	return "";
    }

    /**
     * Every query filters on schemaName, escaped once here before it is spliced into the SQL text.
     */
    protected String getMySQLQuery(int queryType, String schemaName) {

	schemaName = escapeLiteral(schemaName, true);

	switch (queryType) {

            case Schematizer.COLUMN_QUERY: {

		String columnQuery = "SELECT INFORMATION_SCHEMA.TABLES.TABLE_NAME AS TABLE_NAME, "
			+ "COLUMN_NAME, DATA_TYPE, IS_NULLABLE, "
			+ "INFORMATION_SCHEMA.COLUMNS.COLUMN_DEFAULT AS DEFAULT_VALUE, "
			+ "TABLE_TYPE ";

		columnQuery += "FROM INFORMATION_SCHEMA.TABLES ";
		// The join also matches TABLE_SCHEMA so same-named tables in other schemas do not add
		// columns.
		columnQuery += "JOIN INFORMATION_SCHEMA.COLUMNS ON ( INFORMATION_SCHEMA.TABLES.TABLE_NAME = INFORMATION_SCHEMA.COLUMNS.TABLE_NAME AND INFORMATION_SCHEMA.TABLES.TABLE_SCHEMA = INFORMATION_SCHEMA.COLUMNS.TABLE_SCHEMA ) ";
		columnQuery += "WHERE INFORMATION_SCHEMA.TABLES.TABLE_SCHEMA = '" + schemaName + "' ORDER BY INFORMATION_SCHEMA.TABLES.TABLE_NAME";

		return columnQuery;
	    }
            case Schematizer.PRIMARY_KEY_QUERY: {

		String primaryKeyQuery = "SELECT k.table_name AS TABLE_NAME, k.column_name AS COLUMN_NAME ";
		primaryKeyQuery += "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ";
		primaryKeyQuery += "JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t ON (k.constraint_name = t.constraint_name) ";
		primaryKeyQuery += "WHERE t.constraint_type = 'PRIMARY KEY' AND k.table_schema = '" + schemaName + "' ORDER BY k.table_name";

		return primaryKeyQuery;
	    }
            case Schematizer.FOREIGN_KEY_QUERY: {

		String foreignKeyQuery = "SELECT r.CONSTRAINT_NAME AS CONSTRAINT_NAME, "
			+ "k.table_name AS LEFT_TABLE_NAME, "
			+ "k.column_name AS LEFT_COLUMN_NAME, "
			+ "k.referenced_table_name AS RIGHT_TABLE_NAME, "
			+ "k.referenced_column_name AS RIGHT_COLUMN_NAME, "
			+ "CASE r.update_rule WHEN 'RESTRICT' THEN 'NO ACTION' ELSE r.update_rule END AS UPDATE_RULE, "
			+ "CASE r.delete_rule WHEN 'RESTRICT' THEN 'NO ACTION' ELSE r.delete_rule END AS  DELETE_RULE ";

		foreignKeyQuery += "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ";
		foreignKeyQuery += "JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r ON ( k.constraint_name = r.constraint_name) ";
		foreignKeyQuery += "WHERE table_schema = '" + schemaName + "' AND r.constraint_schema = '" + schemaName + "' ORDER BY r.CONSTRAINT_NAME";

		return foreignKeyQuery;
	    }
            case Schematizer.INDEX_QUERY: {
		String indexQuery = "SELECT TABLE_NAME, COLUMN_NAME, INDEX_NAME FROM INFORMATION_SCHEMA.STATISTICS ";
		indexQuery += "WHERE table_schema = '" + schemaName + "'";

		return indexQuery;
	    }
	}

	return "";
    }
    
    /**
     * Same shape as the MySQL queries, but the schema name is escaped without doubling
     * backslashes.
     */
    protected String getPostGreSQLQuery(int queryType, String schemaName) {

	schemaName = escapeLiteral(schemaName, false);

	switch (queryType) {

            case Schematizer.COLUMN_QUERY: {

		String columnQuery = "SELECT t.TABLE_NAME AS TABLE_NAME, COLUMN_NAME, DATA_TYPE, IS_NULLABLE, "
			+ "c.column_default AS DEFAULT_VALUE, "
			+ "TABLE_TYPE ";

		columnQuery += "FROM INFORMATION_SCHEMA.TABLES t ";
		// Columns are joined on table name only; the WHERE clause restricts both sides to the
		// schema.
		columnQuery += "JOIN INFORMATION_SCHEMA.COLUMNS c ON (t.TABLE_NAME = c.TABLE_NAME) ";
		columnQuery += "WHERE t.TABLE_SCHEMA = '" + schemaName + "' AND c.TABLE_SCHEMA = '" + schemaName + "' ORDER BY t.TABLE_NAME ";

		return columnQuery;
	    }
            case Schematizer.PRIMARY_KEY_QUERY: {

		String primaryKeyQuery = "SELECT k.table_name AS TABLE_NAME, k.column_name AS COLUMN_NAME ";
		primaryKeyQuery += "FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ";
		primaryKeyQuery += "JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t ON (k.constraint_name = t.constraint_name) ";
		primaryKeyQuery += "WHERE t.constraint_type = 'PRIMARY KEY'";
		primaryKeyQuery += " AND k.constraint_schema = '" + schemaName + "'";
		primaryKeyQuery += " AND t.constraint_schema = '" + schemaName + "'";
		primaryKeyQuery += " ORDER BY k.table_name ";

		return primaryKeyQuery;
	    }
            case Schematizer.FOREIGN_KEY_QUERY: {

		String foreignKeyQuery = "select r.constraint_name AS CONSTRAINT_NAME, "
			+ "k.table_name AS LEFT_TABLE_NAME, "
			+ "k.column_name AS LEFT_COLUMN_NAME, "
			+ "kk.table_name AS RIGHT_TABLE_NAME, "
			+ "kk.column_name AS RIGHT_COLUMN_NAME, "
			+ "CASE r.update_rule WHEN 'SET DEFAULT' THEN 'SET NULL' WHEN 'RESTRICT' THEN 'NO ACTION' ELSE r.update_rule END AS UPDATE_RULE, "
			+ "CASE r.delete_rule WHEN 'SET DEFAULT' THEN 'SET NULL' WHEN 'RESTRICT' THEN 'NO ACTION' ELSE r.delete_rule END AS DELETE_RULE "
			+ "from (select * from information_schema.referential_constraints where constraint_schema = '" + schemaName + "') r inner join information_schema.key_column_usage k on r.constraint_name = k.constraint_name and k.constraint_schema = '" + schemaName + "' "
			+ "inner join information_schema.key_column_usage kk on r.unique_constraint_name = kk.constraint_name and kk.constraint_schema = '" + schemaName + "' order by r.constraint_name";

		return foreignKeyQuery;
	    }
	}

	return "";
    }

    /**
     * Makes a value safe to place between single quotes: each quote is doubled, so O'Brien becomes
     * O''Brien. With escapeBackslash, as for MySQL, a\b first becomes a\\b, since MySQL treats
     * backslash as an escape character inside string literals by default.
     */
    private static String escapeLiteral(String value, boolean escapeBackslash) {
	// A null name stays null and reaches the query text as the word null.
	if (value == null) {
	    return null;
	}
	String escaped = escapeBackslash ? value.replace("\\", "\\\\") : value;
	return escaped.replace("'", "''");
    }

    
    /**
     * Turns the column query's rows into one Signature per table, relying on rows being sorted by
     * table name. For rows (A,id),(A,name),(B,id) it creates A, adds two columns to it, then
     * creates B. A table whose rows were not consecutive would get a second signature, and the
     * later put would replace the first.
     */
    protected Schema makeSchema(Statement stmt, String query, String schemaName, String vendor) throws SQLException {
	ResultSet resultset = stmt.executeQuery(query);

	List<Signature> listOfSignatures = new ArrayList<Signature>();
	// The empty start value makes the first row always open a new signature.
	String currentTable = "";

	while (resultset.next()) {

	    String tableName = resultset.getString(Schematizer.TABLE_NAME);
	    String tableType = resultset.getString(Schematizer.TABLE_TYPE);
	    String columnName = resultset.getString(Schematizer.COLUMN_NAME);
	    String datatype = resultset.getString(Schematizer.DATA_TYPE);
	    String isNullable = resultset.getString(Schematizer.IS_NULLABLE);
            String defaultValue = resultset.getString(Schematizer.DEFAULT_VALUE);
	    
	    if (!tableName.equals(currentTable)) {

		Signature signature = new Signature();
		signature.setName(tableName);
		signature.setType(tableType);

		listOfSignatures.add(signature);
	    }

	    // Properties go to the last signature created, which is the one for the current table.
	    Signature current = listOfSignatures.get(listOfSignatures.size() - 1);
	    current.setAttributeProperty(columnName, "datatype", datatype);
            current.setAttributeProperty(columnName, "default_value", defaultValue);
	    // Key and index flags start false; addPrimaryKeys and addIndices set them to true later.
	    current.setAttributeProperty(columnName, "is_key_attribute", false);
	    current.setAttributeProperty(columnName, "is_indexed", false);
	    // Only the exact string YES counts as nullable.
	    current.setAttributeProperty(columnName, "is_nullable", (isNullable.equals("YES")));

	    currentTable = tableName;
	}

	resultset.close();

	// Signatures are put in the map after all rows are read; a repeated name overwrites the
	// earlier entry.
	Schema schema = vendor.equals("Oracle") ? new OracleSchema(schemaName) : new Schema(schemaName);
	for (int i = 0; i < listOfSignatures.size(); i++) {
	    schema.put(listOfSignatures.get(i).getName(), listOfSignatures.get(i));
	}

	return schema;
    }

    /**
     * Each row marks one column as a key attribute; a composite key yields one row per column.
     * Every table returned must already be in the schema, because the lookup result is used
     * without a check.
     */
    protected Schema addPrimaryKeys(Statement stmt, String query, Schema schema) throws SQLException {

	ResultSet resultset = stmt.executeQuery(query);
	while (resultset.next()) {

	    String tableName = resultset.getString(Schematizer.TABLE_NAME);
	    String columnName = resultset.getString(Schematizer.COLUMN_NAME);

	    Signature signature = schema.get(tableName);
	    signature.setAttributeProperty(columnName, "is_key_attribute", true);
	}
	resultset.close();

	return schema;
    }

    /**
     * Builds references from rows sorted by constraint name. For constraint FK1 with rows (a1->b1)
     * and (a2->b2) on table A pointing to B, the first row creates a Reference to B holding
     * a1->b1, and the second row adds a2->b2 to that same reference.
     */
    protected Schema addForeignKeys(Statement stmt, String query, Schema schema) throws SQLException {

	ResultSet resultset = stmt.executeQuery(query);
	String previous = "";

	while (resultset.next()) {

	    String name = resultset.getString(Schematizer.CONSTRAINT_NAME);
	    String leftTableName = resultset.getString(Schematizer.LEFT_TABLE_NAME);
	    String leftColumnName = resultset.getString(Schematizer.LEFT_COLUMN_NAME);
	    String rightTableName = resultset.getString(Schematizer.RIGHT_TABLE_NAME);
	    String rightColumnName = resultset.getString(Schematizer.RIGHT_COLUMN_NAME);

	    // The left table must be present in the schema.
	    List<Reference> listOfReferences = schema.get(leftTableName).getReferences();

	    // consecutive rows of the same constraint add columns to the last reference
	    if (previous.equals(name) && schema.get(rightTableName) != null && !listOfReferences.isEmpty()) {
		listOfReferences.get(listOfReferences.size() - 1).put(leftColumnName, rightColumnName);
	    } else if (schema.get(rightTableName) != null) {
		Reference newRef = new Reference(schema.get(rightTableName));

		newRef.put(leftColumnName, rightColumnName);
		newRef.setOnUpdate(resultset.getString(Schematizer.UPDATE_RULE));
		newRef.setOnDelete(resultset.getString(Schematizer.DELETE_RULE));
		newRef.setName(name);

		listOfReferences.add(newRef);
	    }

	    schema.get(leftTableName).setReferences(listOfReferences);
	    // Updated even for skipped rows, so later rows of a skipped constraint are skipped as
	    // well.
	    previous = name;
	}
	resultset.close();

	return schema;
    }

    /**
     * Marks each listed column as indexed; as with primary keys, every table returned must already
     * be in the schema.
     */
    protected Schema addIndices(Statement stmt, String indexQuery, Schema schema) throws SQLException {

	ResultSet resultset = stmt.executeQuery(indexQuery);
	while (resultset.next()) {
	    String tableName = resultset.getString(Schematizer.TABLE_NAME);
	    String columnName = resultset.getString(Schematizer.COLUMN_NAME);

	    Signature signature = schema.get(tableName);
	    signature.setAttributeProperty(columnName, "is_indexed", true);
	}
	resultset.close();

	return schema;
    }

    /**
     * Runs one COUNT(*) per table, quoting the name through the vendor-aware generator so that
     * mixed-case or reserved names still resolve.
     */
    protected Schema addRowCounts(Statement stmt, Schema schema) throws SQLException {

	for (String tableName : schema.keySet()) {

	    String query = "SELECT COUNT(*) FROM " + this.codeGenerator.escapeName(tableName);
	    ResultSet resultset = stmt.executeQuery(query);

	    // COUNT(*) returns one row, so the loop body runs once per table.
	    while (resultset.next()) {
		int rows = resultset.getInt(1);
		schema.get(tableName).setRowCount(rows);
	    }

	    resultset.close();
	}

	return schema;
    }
	
    /**
     * Appends each sequence name of the connected user to the schema's sequence list without
     * linking it to a table.
     */
    protected Schema addSequences(Statement stmt, String sequenceQuery, OracleSchema schema) throws SQLException{
	
	ResultSet resultset = stmt.executeQuery(sequenceQuery);
	
	while(resultset.next()){
	    String sequenceName = resultset.getString(Schematizer.ORACLE_SEQUENCE_NAME);
	    schema.getSequences().add(sequenceName);
	}

	resultset.close();
	
	return schema;
    }
	

    /**
     * Returns the live list, not a copy, so callers can change the filters in place.
     */
    public ArrayList<SignatureFilter> getListOfFilters() {
	return listOfFilters;
    }

    public void setListOfFilters(ArrayList<SignatureFilter> listOfFilters) {
	this.listOfFilters = listOfFilters;
    }

    /**
     * The list is created on demand because setListOfFilters may have set it to null.
     */
    public void addFilter(SignatureFilter filter) {

	if (this.listOfFilters == null) {
	    this.listOfFilters = new ArrayList<SignatureFilter>();
	}

	this.listOfFilters.add(filter);
    }

    public boolean isFindMissingReferences() {
	return findMissingReferences;
    }

    /**
     * Takes effect on the next call to schematize.
     */
    public void setFindMissingReferences(boolean findMissingReferences) {
	this.findMissingReferences = findMissingReferences;
    }
}
