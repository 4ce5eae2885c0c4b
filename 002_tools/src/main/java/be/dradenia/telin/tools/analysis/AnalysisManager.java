package be.dradenia.telin.tools.analysis;

/**
 * Singleton object for the analysis of this engine.
 */
public class AnalysisManager {
    private static AnalysisManager sharedInstance = null;

    private AnalysisManager() {
    }

    /**
     * Created on the first call and reused afterwards. The null check uses no locking.
     */
    public static AnalysisManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new AnalysisManager();
        }

        return sharedInstance;
    }


}
