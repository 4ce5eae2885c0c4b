/*
 * Callback contract for adding a page by its URL.
 */
package be.dradenia.telin.tools.configuration.gui.sidebar.similarpages;

public interface SimilarPagesDelegate {
    void addPage(String url);
}
