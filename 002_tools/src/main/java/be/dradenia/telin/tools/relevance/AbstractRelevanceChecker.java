/*
 * Base for the relevance checkers: holds the score threshold that each subclass compares against
 * and provides the label-matching test they share to decide whether a concept appears in a piece
 * of content.
 */
package be.dradenia.telin.tools.relevance;

import be.dradenia.telin.tools.models.assets.taxonomy.Concept;
import be.dradenia.telin.tools.models.assets.taxonomy.Label;
import be.dradenia.telin.tools.utilities.WordExtractor;

abstract public class AbstractRelevanceChecker implements RelevanceChecker {

	/**
	 * Preset thresholds; the subclasses test with a strict greater-than, so ALL admits any
	 * positive score.
	 */
	public final static double STRICT = 0.7;
	public final static double MEDIUM = 0.5;
	public final static double LEAN = 0.3;
	public final static double ALL = 0.0;

	protected final double threshold;
	private int minimumLabelNameSize = 5;

	public AbstractRelevanceChecker(double threshold) {
		this.threshold = threshold;
	}

	/**
	 * A null concept, such as a padding entry in a trail, is never found; otherwise the search
	 * stops at the first label whose name WordExtractor finds in the content.
	 */
	protected boolean containsConcept(Concept concept, String content) {
		if (concept == null)
			return false;
		for (Label label : concept.getLabels()) {
			if (WordExtractor.contains(content, label.getName(), true)) {
				return true;
			}
		}
		return false;
	}

	public double getThreshold() {
		return threshold;
	}

	public int getMinimumLabelNameSize() {
		return minimumLabelNameSize;
	}

	public void setMinimumLabelNameSize(int minimumLabelNameSize) {
		this.minimumLabelNameSize = minimumLabelNameSize;
	}

	@Override
	public String toString() {
		return "AbstractRelevanceChecker{" + "threshold=" + threshold + '}';
	}
}
