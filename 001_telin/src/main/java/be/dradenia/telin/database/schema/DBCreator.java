package be.dradenia.telin.database.schema;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.sql.DDLGenerator;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds DDL text only; nothing here runs it against the database.
 */
public class DBCreator
{
	/** Creates a new database using the provided connection info and Schema object. The boolean
	 * indicates whether it is allowed to overwrite existing table in the database.
	 * 
	 * @param dbb the database binder whose ConnectionInfo is used
	 * @param srcSchema the Schema object that contains the references of all tables that must be created
	 * @param overwrite indicates whether it is allowed to overwrite existing tables in the database
	 * @return a list of SQL statements that has to be executed on the database to create the new Schema.
	 */
	public static ArrayList<String> createDatabase(DBBinder dbb, Schema srcSchema, boolean overwrite)
	{
		DDLGenerator codeGenerator = new DDLGenerator();
		codeGenerator.setVendor(dbb.getConnectionInfo().getVendor());

		// DDL code to be executed
		ArrayList<String> statements = new ArrayList<String>();
		
		// construct and initialize a schematizer
		Schematizer schematizer = new Schematizer();
		// Oracle keeps dropped tables under BIN$ names, so they are filtered out before the
		// current schema is compared.
		if(dbb.getConnectionInfo().getVendor().equals("Oracle"))
			schematizer.addFilter(new RecycleBinFilter());
		
		// check the current state of the selected schema
		Schema dbSchema = null;
		// If schematizing fails, the error is logged and dbSchema stays null, so no drops are
		// emitted and every source table is created.
		try {
			dbSchema = schematizer.schematize(dbb.getConnectionInfo());
		} catch (SQLException | MalformedURLException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
			Logger.getLogger(DBCreator.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		// the name of the schema to use
		String schemaName = dbb.getConnectionInfo().getSchemaName();
		
		// remove existing tables if the overwrite option is set
		if(overwrite && dbSchema != null)
		{
			// remove references from existing tables
			for(Signature srcSignature : srcSchema.getSignatures())
			{
				// All constraints of the affected tables are dropped in a pass of their own,
				// before any DROP TABLE, so the table drops can run in any order.
				if(srcSignature != null && dbSchema.containsKey(srcSignature.getName()))
					for(Reference ref: dbSchema.get(srcSignature.getName()).getReferences())
						statements.add(codeGenerator.generateDropConstraint(schemaName, srcSignature.getName(), ref));
			}
			
			// remove existing tables
			for(Signature srcSignature : srcSchema.getSignatures())
			{
				if(srcSignature != null && dbSchema.containsKey(srcSignature.getName()))
					statements.add(codeGenerator.generateDropTable(schemaName, srcSignature.getName()));
			}
		}
		
		// generate the statements to create the non-existing tables with their primary keys
		for(Signature sign: srcSchema.getSignatures())
		{
			// if the table does not exist yet or tables are allowed to be overwritten,
			// a create statement is generated for them
			if(sign != null && (overwrite || dbSchema == null || !dbSchema.containsKey(sign.getName())))
				statements.add(codeGenerator.generateCreateTable(schemaName, sign));
			
			String vendor = dbb.getConnectionInfo().getVendor();
			if(vendor != null && vendor.equals("Oracle"))
			{
				for(String attr: sign.keySet())
				{	
					// Table ORDERS with autoincrement attribute ID gets ORDERS_ID_SEQUENCE,
					// created only if absent, and ORDERS_ID_SEQUENCE_TRIGGER, emitted every time.
					if((Boolean)sign.getAttributeProperty(attr, "is_autoincrement"))
					{	
						// generate necessary sequences and triggers for autoincrement fields
						String sequenceName = sign.getName() + "_" + attr + "_SEQUENCE";
						String triggerName = sign.getName() + "_" + attr + "_SEQUENCE_TRIGGER";
						
						// check whether the current sequence exists
						if(dbSchema == null || !((OracleSchema)dbSchema).getSequences().contains(sequenceName))
							statements.add(codeGenerator.generateCreateSequence(schemaName, sequenceName));
	
						statements.add(codeGenerator.generateCreateSequenceTrigger(schemaName, triggerName, sequenceName, sign.getName(), attr));
					}
				}
			}
		}
		
		// generate the code to add all missing references to the database schema; a table that is
		// kept keeps the references it already has
		for(Signature sign : srcSchema.getSignatures())
			for(Reference ref: sign.getReferences())
				if(overwrite || dbSchema == null || !dbSchema.containsKey(sign.getName()) || !dbSchema.get(sign.getName()).getReferences().contains(ref))
					statements.add(codeGenerator.generateAlterTable(schemaName, sign.getName(), ref));
		
		// The list must run in order: constraint drops, table drops, creates, sequences and
		// triggers, then foreign keys.
		return statements;
	}
}
