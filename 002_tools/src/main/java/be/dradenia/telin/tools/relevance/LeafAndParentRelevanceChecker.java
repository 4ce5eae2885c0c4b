/*
 * Scores each most-specific concept from only the last two entries of its taxonomy trail: the last
 * entry, which the code treats as the leaf, and the entry before it. An entry counts as matched if
 * any content string contains one of its labels. The weights of the matched entries are summed and
 * compared with the threshold, optionally only when the leaf itself matched.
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

/**
 * This relevance checker is similar to the trail relevance checker.
 * instead of checking a complete trail, 
 * it will only check the leaf concept 
 * and its direct parent concept
 */
public class LeafAndParentRelevanceChecker extends AbstractRelevanceChecker
{
  protected boolean leafConceptRequired = true;
  /**
   * Weight of a leaf match; the entry before the leaf gets the remainder, 0.4, so a full match
   * scores 1.0.
   */
  private double leafImpact = .6;

  public LeafAndParentRelevanceChecker(double threshold, boolean leafConceptRequired)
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

    boolean relevantFlag, leafConceptIsRelevant;
    double leafRelevance;
    for (Iterator<Concept> it = leafConcepts.iterator(); it.hasNext();)
    {

      c = it.next();
      LinkedList<Concept> trail = taxonomy.conceptTrail(c);
      leafRelevance = 0;
      int i = 1;
      leafConceptIsRelevant = false;
      // i counts positions from 1, so i == size is the last entry and i == size - 1 the one before
      // it; earlier entries are still tested but add nothing.
      for (Iterator<Concept> it2 = trail.iterator(); it2.hasNext();)
      {
        Concept trailConcept = it2.next();
        relevantFlag = false;
        for (String content : pageContent)
        {
          if (containsConcept(trailConcept, content))
          {
            relevantFlag = true;
            break;
          }
        }
        if (i == trail.size())
        {
          leafConceptIsRelevant = relevantFlag;
          if (relevantFlag)
          {
            leafRelevance += leafImpact;
          }
        }
        else if (i == trail.size() - 1 && relevantFlag)
        {
          leafRelevance += 1 - leafImpact;
        }
        i++;
      }

      // criterion 1: is a leaf requried or not ?
      if ((leafConceptRequired && leafConceptIsRelevant) || !leafConceptRequired)
      {
        // criterion 2: is the relevance good enough?
        if (leafRelevance > threshold)
        {
          // A stored score can only be 0.4, 0.6 or 1.0: with leafConceptRequired false, a
          // parent-only match (0.4) passes LEAN but not MEDIUM, while with it true only 0.6 and
          // 1.0 can reach here.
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
    return "LeafAndParentRelevanceChecker{" + "threshold=" + threshold + "}";
  }
  
     @Override
  public int getCheckerType() {
    return RelevanceCheckerType.LeafAndParentRelevanceChecker;
  }
}
