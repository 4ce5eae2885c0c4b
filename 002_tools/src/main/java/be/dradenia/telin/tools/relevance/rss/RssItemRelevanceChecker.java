package be.dradenia.telin.tools.relevance.rss;

import be.dradenia.telin.tools.database.OutputDBProxy;
import be.dradenia.telin.tools.models.assets.entities.OrgUnit;
import be.dradenia.telin.tools.models.assets.rss.RssItem;
import be.dradenia.telin.tools.models.assets.taxonomy.Concept;
import be.dradenia.telin.tools.models.assets.taxonomy.Taxonomy;
import be.dradenia.telin.tools.relevance.TrailRelevanceChecker;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RssItemRelevanceChecker extends TrailRelevanceChecker {

	public RssItemRelevanceChecker(
			double minimumRelevanceDegreeForRelatedConcepts,
			boolean includeLeafsOnly) {
		super(minimumRelevanceDegreeForRelatedConcepts, includeLeafsOnly);
	}

	/**
	 * Returns, per entity mentioned in the item, the concept relevance of the item's
	 * entity-bearing field texts. The result is empty when no field names an entity or saving the
	 * mentions fails.
	 */
	public Map<OrgUnit, Map<Concept, Double>> discoverEntitiesAndConcepts(
			RssItem item, Taxonomy taxonomy, List<OrgUnit> entities) {
		
		/**
		 * Discovers concepts related to an entity
		 * in an RSS item
		 */
		ArrayList<String> allTagContents = new ArrayList<String>();
		for(Object object : item.getFields().values()) {
			allTagContents.add(object.toString());
		}
		
		// filter the tag content into groups that contain one or more entities
		HashMap<String, ArrayList<OrgUnit>> tagsThatContainEntities =
				filterTagsByEntities(allTagContents, entities);
		
		if(!tagsThatContainEntities.isEmpty()) {
			try {
				// combine all entities into one array list
				ArrayList<OrgUnit> union = new ArrayList<OrgUnit>();
				for(ArrayList<OrgUnit> mentionedEntities : tagsThatContainEntities.values()) {
					// An entity named in several fields is added once.
					for(OrgUnit entity : mentionedEntities) {
						if(!union.contains(entity)) union.add(entity);
					}
				}
				// save that these items mention entities
				OutputDBProxy.sharedInstance().saveItemMentionsEntities(item, union);
				
				// create relevance matrices
				Map<OrgUnit, Map<Concept, Double>> results =
						new HashMap<OrgUnit, Map<Concept, Double>>();
				for(OrgUnit entity : union) {
					// Computed from all entity-bearing texts, not only those naming this entity,
					// so every entity gets an equal matrix.
					Map<Concept, Double> relevanceMatrix = 
							super.relevance(new ArrayList<String>(tagsThatContainEntities.keySet()), taxonomy);
					if(!relevanceMatrix.isEmpty()) {
						results.put(entity, relevanceMatrix);
					}
				}
				return results;
				
			} catch (SQLException ex) {
				// A failed save is logged and the method falls through to an empty result.
				Logger.getLogger(RssItemRelevanceChecker.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		
		return new HashMap<OrgUnit, Map<Concept,Double>>();
		
	}

	/**
	 * Maps each field text containing at least one entity name to the entities it names; identical
	 * texts share one key.
	 */
	private HashMap<String, ArrayList<OrgUnit>> filterTagsByEntities(
			ArrayList<String> allTagContents,
			List<OrgUnit> entities) {
		HashMap<String, ArrayList<OrgUnit>> tagsThatContainEntities = new HashMap<String, ArrayList<OrgUnit>>();
		
		for(String content : allTagContents) {
			for(OrgUnit entity : entities) {
				// Plain case-sensitive substring match, so a name inside a longer word also
				// counts.
				if(content.contains(entity.getName())) {
					// the text contains an entity
					// put the text in the tagsThatContainEntities
					if(!tagsThatContainEntities.containsKey(content)) {
						tagsThatContainEntities.put(content, new ArrayList<OrgUnit>());
					}
					
					// add the entity to the list associated with that text
					tagsThatContainEntities.get(content).add(entity);
				}
			}
		}
		
		return tagsThatContainEntities;
	}

}
