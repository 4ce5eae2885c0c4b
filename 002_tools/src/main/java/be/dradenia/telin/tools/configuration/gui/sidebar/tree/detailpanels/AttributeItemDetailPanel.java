/*
 * Builds the editor for an attribute item. It starts from the training panel, which shows the
 * example prompt. A destination chooser from the shared SchemaManager follows, and the attribute's
 * table and column are bound to it. Then comes a combo box of extractor factories from the shared
 * ExtractorFactoryManager, with a pane holding the current extractor's options. Choosing a
 * different factory replaces the attribute's extractor with a new instance and swaps in that
 * instance's options view.
 */
package be.dradenia.telin.tools.configuration.gui.sidebar.tree.detailpanels;

import be.dradenia.telin.tools.configuration.gui.browser.BrowserController;
import be.dradenia.telin.tools.database.managers.SchemaManager;
import be.dradenia.telin.tools.extraction.attribute.AbstractExtractorFactory;
import be.dradenia.telin.tools.extraction.attribute.Extractor;
import be.dradenia.telin.tools.extraction.attribute.ExtractorFactoryManager;
import be.dradenia.telin.tools.models.crawler.treeitems.AttributeItem;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;

public class AttributeItemDetailPanel extends TrainDetailPanel {
    public AttributeItemDetailPanel(final AttributeItem attribute, final BrowserController browser, final TrainDetailPanelDelegate delegate){
        super(attribute, browser, delegate, "Select a few examples.");
        Label destination = new Label("Select where the data should go.");
        destination.setMaxWidth(Double.MAX_VALUE);
        destination.textAlignmentProperty().set(TextAlignment.CENTER);
        // The editor is seeded with the attribute's current table and column, so an existing
        // mapping shows as selected.
        SchemaManager.DestinationManager destinationContainer = SchemaManager.sharedInstance().getDestinationEntityEditor(attribute.getTable(), attribute.getColumn());
        
        // One-way bindings: from here on the attribute's table and column follow the chooser, and
        // setting those properties directly on the attribute throws while the binding holds.
        attribute.tableProperty().bind(destinationContainer.selectedTableProperty());
        attribute.columnProperty().bind(destinationContainer.selectedColumnProperty());
        
        this.getChildren().addAll(new Separator(Orientation.HORIZONTAL), destination, destinationContainer);
        
        final BorderPane bp = new BorderPane();
        final BorderPane extractorOptionsContainer = new BorderPane();
        extractorOptionsContainer.setMaxWidth(Double.MAX_VALUE);
        bp.setTop(new Label("Select how to extract the data."));
        final ComboBox<AbstractExtractorFactory<? extends Extractor>> extractorsOutlet = new ComboBox<AbstractExtractorFactory<? extends Extractor>>(ExtractorFactoryManager.sharedInstance().getExtractorFactories());
        
        extractorsOutlet.setMaxWidth(Double.MAX_VALUE);
        // Looks up the factory for the existing extractor's type. This preselection happens before
        // the listener is added, so opening the panel does not replace the configured extractor.
        extractorsOutlet.getSelectionModel().select(ExtractorFactoryManager.sharedInstance().getExtractorFactoryMap().get(attribute.getExtractor().getType()));
        // Shows the options of the extractor the attribute already has, so its current settings
        // can be edited in place.
        extractorOptionsContainer.setCenter(attribute.getExtractor().extractorOptions());
        extractorsOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<AbstractExtractorFactory<? extends Extractor>>() {
            @Override
            public void changed(ObservableValue<? extends AbstractExtractorFactory<? extends Extractor>> ov, AbstractExtractorFactory<? extends Extractor> oldValue, AbstractExtractorFactory<? extends Extractor> newValue) {
                // Each new choice creates a fresh extractor from the factory, so settings made in
                // the previous extractor's options are not carried over.
                attribute.setExtractor(newValue.createInstance());
                extractorOptionsContainer.setCenter(attribute.getExtractor().extractorOptions());
            }
        });
        bp.setCenter(extractorsOutlet);
        // The extractor selector goes below the destination section, followed by the options pane
        // that the listener updates.
        this.getChildren().addAll(new Separator(Orientation.HORIZONTAL), bp, extractorOptionsContainer);
    }
}
