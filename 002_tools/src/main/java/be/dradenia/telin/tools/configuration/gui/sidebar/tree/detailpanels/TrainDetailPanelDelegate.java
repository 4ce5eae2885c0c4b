package be.dradenia.telin.tools.configuration.gui.sidebar.tree.detailpanels;

/**
 * Implemented by the panel's owner. The panel calls it only after a training run has set the
 * item's location.
 */
public interface TrainDetailPanelDelegate {
	
    /**
     * This delegate method is called by the panel after a location has been
     * trained, so the new selection can be shown.
     *
     */
    public void requestShowSelection();
}
