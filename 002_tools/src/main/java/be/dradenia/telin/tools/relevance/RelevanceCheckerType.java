/*
 * Integer codes returned by getCheckerType, one per checker implementation in this package.
 */
package be.dradenia.telin.tools.relevance;

public class RelevanceCheckerType {

  public final static int BinaryRelevanceChecker = 1;
  public final static int FrequencyRelevanceChecker = 2;
  public final static int LeafAndParentRelevanceChecker = 3;
  public final static int TrailRelevanceChecker = 4;
}
