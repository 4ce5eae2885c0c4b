/*
 * Builds, on first use, a single shared instance whose construction prepares a query selecting
 * each concept with its label and language, joining concepts to their labels. The query is wrapped
 * in a fetcher and a parameter generator bound to the configuration connection.
 */
package be.dradenia.telin.tools.relevance.analyzer;

import be.dradenia.telin.database.data.QueryComplexObjectFetcher;
import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.tools.database.ConnectionManager;
import be.dradenia.telin.xpath.form.BindedParemeterGenerator;

public class TaxonomyAnalyzer {

	private static TaxonomyAnalyzer sharedInstance;
	
	private TaxonomyAnalyzer() {
		
		// fetch the concepts with their labels and languages
		Query q = new Query();
		q.setSelect("concept, label, lang");
		q.setFrom("taxonomy_concept c join taxonomy_label l on (c.id_tc = l.fk_id_c)");
		new BindedParemeterGenerator(
				new QueryComplexObjectFetcher(
						q, ConnectionManager.getBinder(ConnectionManager.CONFIG_CONNECTION)));
		
	}
	
	public static TaxonomyAnalyzer sharedInstance() {
		// The instance is created on the first call, and later calls return that same object.
		if(sharedInstance == null) {
			sharedInstance = new TaxonomyAnalyzer();
		}
		return sharedInstance;
	}
	
}
