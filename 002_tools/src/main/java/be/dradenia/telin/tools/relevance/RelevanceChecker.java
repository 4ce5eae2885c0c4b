/*
 * Contract for checkers that take several content strings and a taxonomy and return scored
 * concepts, plus a numeric type code.
 */
package be.dradenia.telin.tools.relevance;

import be.dradenia.telin.tools.models.assets.taxonomy.Concept;
import be.dradenia.telin.tools.models.assets.taxonomy.Taxonomy;

import java.util.ArrayList;
import java.util.Map;

public interface RelevanceChecker
{
  public Map<Concept, Double> relevance(ArrayList<String/*single: page, multi: url content*/> pageContent, Taxonomy taxonomy);
	public int getCheckerType();
}
