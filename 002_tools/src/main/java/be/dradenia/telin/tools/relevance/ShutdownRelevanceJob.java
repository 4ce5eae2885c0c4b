/*
 * Sentinel job with an empty body; the engine recognises it by identity and stops its loop instead
 * of executing it.
 */
package be.dradenia.telin.tools.relevance;

public class ShutdownRelevanceJob implements RelevanceJob
{
  private static ShutdownRelevanceJob instance = null;

  private ShutdownRelevanceJob()
  {
  }

  public static ShutdownRelevanceJob instance()
  {
    if (instance == null)
    {
      instance = new ShutdownRelevanceJob();

    }

    return instance;
  }

  @Override
  public void execute() throws Exception
  {
  }
}
