/*
 * Builds a sidebar panel that lists a configuration's page generators. From the page currently
 * open in the browser, the user can add a static, form-based or similar-element generator, or
 * delete the selected one. loadModel hands the configuration's observable list to the ListView, so
 * additions and removals made by the button handlers show up in the view directly. loadModel must
 * run before any button is used, because every handler writes to that model. Selecting an entry
 * highlights its location in the browser, and each add path selects the new generator so that this
 * highlighting follows at once.
 */
package be.dradenia.telin.tools.configuration.gui.sidebar.similarpages;

import be.dradenia.telin.tools.configuration.gui.browser.BrowserController;
import be.dradenia.telin.tools.configuration.model.SelectedElement;
import be.dradenia.telin.tools.models.crawler.Configuration;
import be.dradenia.telin.tools.models.crawler.formanalysis.Form;
import be.dradenia.telin.tools.models.crawler.similarpages.FormPageGenerator;
import be.dradenia.telin.tools.models.crawler.similarpages.PageGenerator;
import be.dradenia.telin.tools.models.crawler.similarpages.SimilarPageGenerator;
import be.dradenia.telin.tools.models.crawler.similarpages.StaticPageGenerator;
import be.dradenia.telin.tools.utilities.StatusTextManager;
import be.dradenia.telin.tools.utilities.URLTools;
import be.dradenia.telin.xpath.XPathWrapper;
import be.dradenia.telin.xpath.XPathWrapperActions;
import be.dradenia.telin.xpath.XPathWrapperFactory;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import javax.xml.xpath.XPathExpressionException;

public class SimilarPagesController extends BorderPane {

    /**
     * Shows the page generators; its items are replaced by loadModel, and the selection drives the
     * browser highlighting and enables Delete and Edit.
     */
    private final ListView<PageGenerator> pageGeneratorsOutlet;
    /**
     * Null until loadModel runs; every add and delete handler reads it.
     */
    private Configuration model;

    public SimilarPagesController(final BrowserController browser) {
        super();
        this.pageGeneratorsOutlet = new ListView<>();
        // Every cell is a PageGeneratorListCell, so a row shows its generator's description
        // through a binding.
        this.pageGeneratorsOutlet.setCellFactory(new Callback<ListView<PageGenerator>, ListCell<PageGenerator>>() {
            @Override
            public ListCell<PageGenerator> call(ListView<PageGenerator> listView) {
                return new PageGeneratorListCell();
            }
        });

        // t1 is the newly selected generator; it is null when the selection is cleared, and then
        // the browser highlight is left unchanged.
        this.pageGeneratorsOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PageGenerator>() {

            @Override
            public void changed(ObservableValue<? extends PageGenerator> ov, PageGenerator t, PageGenerator t1) {
                if (t1 != null) {
                    // highlight selected page generator elements
                    if (t1.location() != null) {
                        browser.showElementsOnDocument(t1.location(), SelectedElement.Style.LINK, true);
                    } else {
                        // A generator without a location clears the browser selection, so no stale
                        // highlight from a previous entry remains.
                        browser.getNodeSelection().clear();
                    }
                }
            }
        });

        /**
         * Content contains the list of links to similar pages and the buttons at the
         * bottom of the screen to:
         *  - add statically,
         *  - add similar or
         *  - add a form.
         */
        BorderPane content = new BorderPane();

        Button addManual = new Button("Static");
        addManual.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                // Built from the current browser URL only, with no element selection involved.
                StaticPageGenerator spg = new StaticPageGenerator(browser.getCurrentUrl());
                model.getPageGenerators().add(spg);
                // Clearing first means the listener sees a change from null to the new generator,
                // so its elements are highlighted.
                pageGeneratorsOutlet.getSelectionModel().clearSelection();
                pageGeneratorsOutlet.getSelectionModel().select(spg);
            }
        });

        Button form = new Button("Form");
        form.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                try {
                    // Can throw XPathExpressionException, which is caught below.
                    List<Form> forms = browser.getForms();
                    // Exactly one form is required: none gives a status message, and more than one
                    // asks the user to narrow the context first.
                    if (forms.isEmpty()) {
                        StatusTextManager.fireStatusTextUpdate("No forms in this document.");
                    } else if (forms.size() > 1) {
                        StatusTextManager.fireStatusTextUpdate("Found multiple forms, please select a context and try again.");
                    } else {
                        // The form's action URL is resolved against the current page URL, so a
                        // relative action is stored as an absolute URL.
                        FormPageGenerator fpg
                                = new FormPageGenerator(
                                        browser.getCurrentUrl(),
                                        forms.get(0).getLocation(),
                                        URLTools.makeAbsolute(forms.get(0).getActionURL(), URLTools.makeURL(browser.getCurrentUrl())),
                                        forms.get(0).getMethod());
                        // Carries over the static parameters found on the form so the editor
                        // starts with them.
                        fpg.getStaticParameters().putAll(forms.get(0).getStaticParamaterGenerators());
                        // Nothing is added yet; the generator only enters the model when the
                        // editor reports Save, and Cancel simply drops it.
                        fpg.showEditor(forms.get(0), new FormPageGenerator.FormPageGeneratorEditorDelegate() {
                            /**
                             * The user clicked on Save for a new form.
                             */
                            @Override
                            public void saveClicked(FormPageGenerator fpg) {
                                model.getPageGenerators().add(fpg);
                                pageGeneratorsOutlet.getSelectionModel().clearSelection();
                                pageGeneratorsOutlet.getSelectionModel().select(fpg);
                            }

                            @Override
                            public void cancelClicked() {
                                // no-op
                            }
                        });
                    }
                } catch (XPathExpressionException | MalformedURLException ex) {
                    // On these failures nothing is added and no status message is shown; the
                    // exception is only logged.
                    Logger.getLogger(SimilarPagesController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        Button similar = new Button("Similar");
        similar.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                // Similar works from the elements currently selected in the browser, so at least
                // one must be chosen.
                List<SelectedElement> elements = browser.getNodeSelection().getSelectedElements();

                if (!elements.isEmpty()) {
                    ArrayList<XPathWrapper> wrappers = new ArrayList<XPathWrapper>();
                    for (SelectedElement selectedElement : elements) {
                        // One XPath wrapper is made per selected element, in selection order.
                        wrappers.add(XPathWrapperFactory.createXPathWrapper(selectedElement.getElement()));
                    }

                    // The wrappers are combined into a single extrapolated wrapper that the
                    // builder uses.
                    XPathWrapper extrapolated = XPathWrapperActions.rowExtrapolation(wrappers);

                    // The builder reports back through this delegate; the generator is added and
                    // selected only when the callback fires.
                    SimilarPageGenerator.SimilarPageGeneratorBuilder.createSimilarPageGenerator(browser.getCurrentUrl(), extrapolated, new SimilarPageGenerator.SimilarPageGeneratorBuilderDelegate() {

                        @Override
                        public void createdSimilarPageGenerator(SimilarPageGenerator spg) {
                            model.getPageGenerators().add(spg);
                            pageGeneratorsOutlet.getSelectionModel().clearSelection();
                            pageGeneratorsOutlet.getSelectionModel().select(spg);
                        }
                    });
                } else {
                    StatusTextManager.fireStatusTextUpdate("Select at least one item first!");
                }
            }
        });

        /**
         * Top contains the Delete button.
         */
        Button delete = new Button("Delete");
        // Disabled while nothing is selected, so the handler below always has a generator to
        // remove.
        delete.disableProperty().bind(this.pageGeneratorsOutlet.getSelectionModel().selectedItemProperty().isNull());
        delete.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                // Removing from the model's list also removes the row, because the ListView shares
                // that list.
                model.getPageGenerators().remove(pageGeneratorsOutlet.getSelectionModel().selectedItemProperty().getValue());
            }
        });

        Button edit = new Button("Edit");
        // Bound like Delete, so it is only enabled with a selection.
        edit.disableProperty().bind(this.pageGeneratorsOutlet.getSelectionModel().selectedItemProperty().isNull());
        edit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                // TODO implement edit page generator
            	System.out.println("TODO: implement edit page generator");
            }
        });

        // The bottom row holds the three add buttons, and the top row holds Delete, with 5 pixels
        // between buttons.
        HBox bot = new HBox(5);
        bot.getChildren().addAll(addManual, similar, form);
        bot.setMaxWidth(Double.MAX_VALUE);
        bot.setAlignment(Pos.CENTER);

        HBox top = new HBox(5);
        top.getChildren().addAll(delete);
        top.setMaxWidth(Double.MAX_VALUE);
        top.setAlignment(Pos.CENTER);

        BorderPane.setMargin(top, new Insets(5));
        BorderPane.setMargin(bot, new Insets(5));
        content.setTop(top);
        content.setBottom(bot);
        content.setCenter(pageGeneratorsOutlet);
        this.setCenter(content);
        this.setMaxWidth(Double.MAX_VALUE);
    }

    /**
     * Must be called before the buttons are used; replacing the configuration swaps the list
     * shown.
     */
    public void loadModel(Configuration configuration) {
        this.model = configuration;
        this.pageGeneratorsOutlet.setItems(this.model.getPageGenerators());
    }

    /**
     * Returns the ListView's current items, which after loadModel are the configuration's own list
     * rather than a copy.
     */
    public ObservableList<PageGenerator> getPageGeneratorsOutlet() {
        return this.pageGeneratorsOutlet.getItems();
    }

    private class PageGeneratorListCell extends ListCell<PageGenerator> {

        @Override
        protected void updateItem(PageGenerator item, boolean empty) {
            // Unbind and clear before the cell is reused, or it would keep the previous item's
            // description, also when it becomes empty.
            textProperty().unbind();
            setText(null);
            super.updateItem(item, empty);
            if (item != null && !empty) {
                // Binding keeps the row text in step with later changes to the generator's
                // description.
                textProperty().bind(item.description());
            }
        }
    }
}
