package be.dradenia.telin.tools.models.excel;

/** Delegate for import thread. */
public interface ExcelImportDelegate {
    
    /** Called when the import thread succeeded. */
    public void importDone();
    
    /**
     * Called when the import thread failed.
     * 
     * @param ex The exception thrown.
     */
    public void importFailedWithException(Exception ex);
}
