/*
 * Shows a read-only summary of one configuration: its name at the top, its page generators in the
 * middle and a count at the bottom. The constructor and setConfiguration both refresh all three
 * through updateContents. The list shares the configuration's own page-generator list, so it
 * follows later additions. The name and count are written as plain text, so they only change when
 * updateContents runs again.
 */
package be.dradenia.telin.tools.configuration.gui.sidebar.tree;

import be.dradenia.telin.tools.models.crawler.Configuration;
import be.dradenia.telin.tools.models.crawler.similarpages.PageGenerator;

import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

public class ConfigurationDetailController extends BorderPane {
    
    private final Label nameOutlet;
    private final ListView<PageGenerator> pagesOutlet;
    private final Label countOutlet;
    /**
     * Read in updateContents, which runs on construction and on every replacement.
     */
    private Configuration configuration;
    
    public ConfigurationDetailController(Configuration configuration) {
        super();
        this.configuration = configuration;
        
        this.nameOutlet = new Label();
        this.pagesOutlet = new ListView<>();
        this.pagesOutlet.setCellFactory(new Callback<ListView<PageGenerator>, ListCell<PageGenerator>>() {

            @Override
            public ListCell<PageGenerator> call(ListView<PageGenerator> listView) {
                return new PageGeneratorCell();
            }
        });
        
        this.countOutlet = new Label();
        
        this.setTop(nameOutlet);
        this.setCenter(pagesOutlet);
        this.setBottom(countOutlet);
        
        this.updateContents();
    }
    
    public Configuration getConfiguration() {
        return this.configuration;
    }
    
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        this.updateContents();
    }

    private void updateContents() {
        this.nameOutlet.setText("Name: " + this.configuration.getName());
        
        this.pagesOutlet.setItems(this.configuration.getPageGenerators());

        // The count is taken at refresh time; for example, three generators gives "Set for 3
        // pages."
        this.countOutlet.setText("Set for " + this.configuration.getPageGenerators().size() + " pages.");
    }
    
    private class PageGeneratorCell extends ListCell<PageGenerator> {

        @Override
        protected void updateItem(PageGenerator item, boolean empty) {
            // A reused cell must drop its old binding, or it would keep showing the previous
            // generator's description.
            textProperty().unbind();
            super.updateItem(item, empty);
            if (item != null && !empty) {
                textProperty().bind(item.description());
            } else {
                // Empty cells get their text cleared so a recycled cell shows nothing.
                setText(null);
            }
        }
    }
}
