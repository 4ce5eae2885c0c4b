/*
 * A callback with no arguments, for telling a listener that something changed.
 */
package be.dradenia.telin.tools.models.assets.taxonomy;

public interface ConceptObserver {
	void changed ();
}
