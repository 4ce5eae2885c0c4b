package be.dradenia.telin.tools.configuration.gui.sidebar.tree.detailpanels;

import be.dradenia.telin.tools.models.crawler.treeitems.RecordItem;

import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.text.TextAlignment;

public class RecordItemDetailPanel extends AbstractDetailPanel {
    /**
     * Creates a new {@link AbstractDetailPanel} subclass for a {@link RecordItem}.
     * @param model The {@link RecordItem} for which to create a detail panel.
     */
    public RecordItemDetailPanel(final RecordItem model){
        super(model);
        
        Label l = new Label("Set filters.");
        l.setTextAlignment(TextAlignment.CENTER);
        
        // The filter editor comes from the record itself and is placed below the name field that
        // the base class adds.
        this.getChildren().addAll(new Separator(Orientation.HORIZONTAL), l, model.filterCompositionEditor());
    }
}
