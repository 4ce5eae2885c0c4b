/*
 * Callbacks for reporting a database job's messages, progress, completion and exceptions.
 */
package be.dradenia.telin.tools.database;

public interface AsynchronousDatabaseDelegate {
    void updateMessage(String message);
    void updateProgress(double progress);
    void finished();
    void exception(Exception ex);
}
