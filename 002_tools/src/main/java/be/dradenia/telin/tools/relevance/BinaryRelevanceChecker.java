/*
 * Marks every most-specific concept of the taxonomy whose labels appear in at least one content
 * string as relevant, with a fixed score.
 */
package be.dradenia.telin.tools.relevance;

import be.dradenia.telin.tools.models.assets.taxonomy.Concept;
import be.dradenia.telin.tools.models.assets.taxonomy.Taxonomy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BinaryRelevanceChecker extends AbstractRelevanceChecker
{
  public BinaryRelevanceChecker(double threshold)
  {
    super(threshold);
  }

  @Override
  public Map<Concept, Double> relevance(ArrayList<String/*single: page, multi: url content*/> pageContent, Taxonomy taxonomy)
  {

    Map<Concept, Double> relevantConcepts = new HashMap<Concept, Double>();
    Concept c;


    Set<Concept> leafConcepts = taxonomy.mostSpecificConcepts();

    for (Iterator<Concept> it = leafConcepts.iterator(); it.hasNext();)
    {
      c = it.next();
      boolean relevantFlag = false;
      for (String content : pageContent)
      {
        // One matching string is enough, so the inner loop stops at the first hit.
        if (containsConcept(c, content))
        {
          relevantFlag = true;
          break;
        }
      }
      if (relevantFlag)
      {
        // Matched concepts get 1.0; concepts with no match are left out of the map rather than
        // stored with zero.
        relevantConcepts.put(c, 1d);
      }

    }
    return relevantConcepts;
  }
  
  @Override
	public int getCheckerType() {
		return RelevanceCheckerType.BinaryRelevanceChecker;
	}

}
