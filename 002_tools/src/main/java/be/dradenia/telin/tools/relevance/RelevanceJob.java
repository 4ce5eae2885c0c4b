/*
 * Unit of work run by the relevance engine's background thread.
 */
package be.dradenia.telin.tools.relevance;

public interface RelevanceJob {

    public void execute() throws Exception;

}
