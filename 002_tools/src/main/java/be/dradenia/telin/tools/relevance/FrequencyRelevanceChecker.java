/*
 * Scores each most-specific concept of the taxonomy by how many of the given content strings
 * mention it, and keeps those whose count beats the threshold.
 */
package be.dradenia.telin.tools.relevance;

import be.dradenia.telin.tools.models.assets.taxonomy.Concept;
import be.dradenia.telin.tools.models.assets.taxonomy.Taxonomy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FrequencyRelevanceChecker extends AbstractRelevanceChecker
{

  public FrequencyRelevanceChecker(double threshold)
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
      int conceptCount = 0;

      // Each string counts at most once, however often the concept occurs inside it.
      for (String content : pageContent)
      {
        if (containsConcept(c, content))
        {
          conceptCount++;
        }
      }

      // The threshold is compared with a raw count, not a fraction: with MEDIUM (0.5), a single
      // matching string is enough, and three strings of which two match give a score of 2.0.
      if (conceptCount > threshold)
      {

        // the score is the concept count
        relevantConcepts.put(c, (double) conceptCount);
      }

    }
    return relevantConcepts;
  }

  @Override
  public String toString()
  {
    return "TrailRelevanceChecker{" + "threshold=" + threshold + "}";
  }
  
    @Override
  public int getCheckerType() {
    return RelevanceCheckerType.FrequencyRelevanceChecker;
  }
}
