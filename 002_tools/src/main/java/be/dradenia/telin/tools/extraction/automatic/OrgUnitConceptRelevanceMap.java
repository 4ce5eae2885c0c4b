package be.dradenia.telin.tools.extraction.automatic;

import be.dradenia.telin.tools.models.assets.taxonomy.Concept;

import java.util.HashMap;

/**
 * Maps {@link Concept}s to Double relevance values.
 */
public class OrgUnitConceptRelevanceMap extends HashMap<Concept, Double> {

}
