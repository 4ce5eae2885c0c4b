/*
 * Scores each most-specific concept by how much of its taxonomy trail the content mentions,
 * weighting later trail entries more heavily. The trail is first forced to exactly four entries.
 * Each matched entry then adds a weight proportional to its position, and the sum is compared with
 * the threshold, optionally only when the last entry, which the code treats as the leaf, matched.
 */
package be.dradenia.telin.tools.relevance;

import be.dradenia.telin.tools.models.assets.taxonomy.Concept;
import be.dradenia.telin.tools.models.assets.taxonomy.Taxonomy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class TrailRelevanceChecker extends AbstractRelevanceChecker
{
  protected boolean leafConceptRequired = true;
  /**
   * Fixed trail length after normalize, so every score uses the same weights.
   */
  private int trailSize = 4;

  public TrailRelevanceChecker(double threshold, boolean leafConceptRequired)
  {
    super(threshold);
    this.leafConceptRequired = leafConceptRequired;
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
      LinkedList<Concept> trail = taxonomy.conceptTrail(c);
      normalize(trail);
      double leafRelevance = 0;
      int i = 1;
      // weights 1..n over the trail, summing to 1
      int denom = trail.size() * (trail.size() + 1) / 2;
      boolean leafConceptIsRelevant = false;
      for (Iterator<Concept> it2 = trail.iterator(); it2.hasNext();)
      {
        Concept trailConcept = it2.next();
        boolean relevantFlag = false;
        for (String content : pageContent)
        {
          if (containsConcept(trailConcept, content))
          {
            relevantFlag = true;
            break;
          }
        }

        if (relevantFlag)
        {
          // With four entries denom is 10, so matches add 0.1, 0.2, 0.3 and 0.4; a full match
          // scores 1.0, and a two-entry trail padded with nulls can reach at most 0.7, which fails
          // STRICT because the test is a strict greater-than.
          leafRelevance += i / (double) denom;
        }
        if(i == trail.size()){
		  leafConceptIsRelevant= relevantFlag;
  
	}
        i++;
      }

      // criterion 1: is a leaf requried or not ?
      if ((leafConceptRequired && leafConceptIsRelevant) || !leafConceptRequired)
      {
        // criterion 2: is the relevance good enough?
        if (leafRelevance > threshold)
        {
          relevantConcepts.put(c, leafRelevance);
        }
      }


    }
    return relevantConcepts;
  }

  public boolean isLeafConceptRequired()
  {
    return leafConceptRequired;
  }

  public void setLeafConceptRequired(boolean leafConceptRequired)
  {
    this.leafConceptRequired = leafConceptRequired;
  }

  @Override
  public String toString()
  {
    return "TrailRelevanceChecker{" + "threshold=" + threshold + '}';
  }

  /**
   * Trims from the head, keeping the last four entries, or pushes nulls onto the head; padding
   * entries never match because containsConcept rejects null.
   */
  private void normalize(LinkedList<Concept> trail)
  {
    if (trail.size() > trailSize)
    {
      while (trail.size() != trailSize)
      {
        trail.pop();
      }
    }
    else if (trail.size() < trailSize)
    {
      while (trail.size() != trailSize)
      {
        trail.push(null);
      }
    }
  }

  @Override
  public int getCheckerType()
  {
    return RelevanceCheckerType.TrailRelevanceChecker;
  }
}
