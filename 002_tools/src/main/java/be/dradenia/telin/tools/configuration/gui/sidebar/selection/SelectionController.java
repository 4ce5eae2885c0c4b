/*
 * Turns the browser's current element selection into one extrapolated XPath wrapper, lets the user
 * refine it, and hands it on. Each selection change reaches selectionChanged, which wraps every
 * selected element and runs row or column extrapolation, depending on whether a reference path was
 * set through setRelativeTo. The Extrapolate button and slider release run
 * showExtrapolatedXPathWrappers, which formats that result with the shared truncator and the
 * checked transformators and has the browser select matching elements. Save passes the same result
 * to the delegate. The reference path is read on each selection change, so setting it only affects
 * later changes.
 */
package be.dradenia.telin.tools.configuration.gui.sidebar.selection;

import be.dradenia.telin.tools.configuration.ai.ContentSuggestionEngine;
import be.dradenia.telin.tools.configuration.gui.browser.BrowserController;
import be.dradenia.telin.tools.configuration.model.SelectedElement;
import be.dradenia.telin.tools.utilities.ElementSelectionChangeListener;
import be.dradenia.telin.xpath.IndexTruncator;
import be.dradenia.telin.xpath.XPathFormatter;
import be.dradenia.telin.xpath.XPathHyperlinkTransformator;
import be.dradenia.telin.xpath.XPathLayoutStripper;
import be.dradenia.telin.xpath.XPathWrapper;
import be.dradenia.telin.xpath.XPathWrapperActions;
import be.dradenia.telin.xpath.XPathWrapperFactory;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.w3c.dom.Element;

public class SelectionController extends BorderPane implements ElementSelectionChangeListener {

    private final BrowserController dataSource;
    private final Slider sliderOutlet;
    private final Label selectionOutlet;
    private final Label extrapolatedOutlet;
    private final CheckBox ignoreLayoutOutlet;
    private final CheckBox ignoreHyperlinkOutlet;
    /**
     * One truncator instance is handed to every new formatter, so the index set by the slider also
     * applies to later Extrapolate clicks.
     */
    private final IndexTruncator indexTruncator;
    private final ArrayList<XPathWrapper> selected;
    /**
     * Holds the result of the last extrapolation, which the slider, the Extrapolate button and the
     * Save button all work on.
     */
    private XPathWrapper extrapolated;
    private SelectionControllerDelegate delegate;
    
    /**
     * Reference path for column extrapolation, and null selects row extrapolation instead.
     */
    private XPathWrapper extrapolateRelativeto;

    public SelectionController(final BrowserController dataSource) {

        this.dataSource = dataSource;

        indexTruncator = new IndexTruncator();

        selected = new ArrayList<>();

        dataSource.getNodeSelection().addElementSelectionChangeListener(this);

        // Outlets
        selectionOutlet = new Label("No selection.");
        // Slider
        sliderOutlet = new Slider();
        // Until a selection exists the slider spans 0 to 1. Later, selectionChanged widens the
        // maximum to the item count of the extrapolated path, and snapping to unit ticks keeps the
        // value a whole index.
        sliderOutlet.setMin(0);
        sliderOutlet.setMax(1);
        sliderOutlet.setValue(0);
        sliderOutlet.setShowTickLabels(true);
        sliderOutlet.setShowTickMarks(true);
        sliderOutlet.setMajorTickUnit(1);
        sliderOutlet.setMinorTickCount(1);
        sliderOutlet.setSnapToTicks(true);
        sliderOutlet.setBlockIncrement(1);

        extrapolatedOutlet = new Label();

        // The index is applied only on mouse release, once per drag. For a path with 4 items,
        // releasing at 2 sets the truncator index to 2 and reselects with a new formatter.
        sliderOutlet.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                System.out.println("Mouse released");
                indexTruncator.setIndex((int) sliderOutlet.getValue());
                showExtrapolatedXPathWrappers();
            }

        });

        ignoreLayoutOutlet = new CheckBox("Ignore layout elements");
        ignoreLayoutOutlet.setSelected(false);
        ignoreHyperlinkOutlet = new CheckBox("Ignore hyperlinks");
        ignoreHyperlinkOutlet.setSelected(false);

        VBox selection = new VBox(5);
        selection.getChildren().addAll(selectionOutlet, sliderOutlet, ignoreLayoutOutlet, ignoreHyperlinkOutlet, extrapolatedOutlet);

        HBox buttons = new HBox(5);

        Button suggestButton = new Button("Suggest");
        suggestButton.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent t) {
            }
        });

        Button clearButton = new Button("Clear");
        clearButton.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent t) {

                dataSource.getNodeSelection().clearSelection();

            }
        });

        Button similarPages = new Button("Suggest2");
        similarPages.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent t) {
                dataSource.runSuggestionEngine();
            }
        });

        Button test = new Button("Similar");
        test.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent t) {

                // Collects the raw DOM elements of the current selection and prints whether the
                // suggestion engine finds them similar. Nothing is checked when the selection is
                // empty.
                ArrayList<Element> selectedNodes = new ArrayList<>();

                for (SelectedElement selectedNode : dataSource.getNodeSelection().getSelectedElements()) {
                    selectedNodes.add(selectedNode.getElement());
                }

                if (!selectedNodes.isEmpty()) {
                    System.out.println("Are similar: " + ContentSuggestionEngine.areSimilarNodes(selectedNodes));
                }
            }
        });

        Button extrapolateButton = new Button("Extrapolate");
        extrapolateButton.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent t) {

                SelectionController.this.showExtrapolatedXPathWrappers();
            }
        });

        Button saveButton = new Button("Save");
        saveButton.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent t) {

                // Without a delegate, a save click does nothing.
                if (delegate != null) {
                    delegate.extrapolated(extrapolated);
                }

            }
        });

        buttons.getChildren().addAll(clearButton, extrapolateButton, saveButton);

        setTop(selection);
        setBottom(buttons);
        setMaxWidth(Double.MAX_VALUE);
    }

    public void setDelegate(SelectionControllerDelegate delegate) {
        this.delegate = delegate;
    }
    
    /**
     * A non-null reference switches later selection changes to column extrapolation and hides the
     * slider, whose maximum is only updated in row mode.
     */
    public void setRelativeTo(final XPathWrapper relativeTo){
        this.extrapolateRelativeto = relativeTo;
        sliderOutlet.setVisible(relativeTo==null);
    }
    
    

    /**
     * Builds a new formatter on each call from the shared truncator plus the transformators
     * checked at that moment, with the layout stripper added before the hyperlink transformator.
     * It then gives the extrapolated path and this formatter to the browser for selection.
     */
    private void showExtrapolatedXPathWrappers() {

        XPathFormatter xpathFormatter = new XPathFormatter();
        xpathFormatter.setPathTruncator(indexTruncator);

        if (ignoreLayoutOutlet.isSelected()) {
            xpathFormatter.addTransformator(new XPathLayoutStripper());
        }
        if (ignoreHyperlinkOutlet.isSelected()) {
            xpathFormatter.addTransformator(new XPathHyperlinkTransformator(1));
        }

        dataSource.selectElementsWithFormatter(extrapolated, xpathFormatter);
    }

    @Override
    public void selectionChanged(SelectedElement element) {

        final List<SelectedElement> selectedElements = dataSource.getNodeSelection().getSelectedElements();

        // An empty or null selection resets both labels and returns the slider to 0 with a maximum
        // of 1.
        if (selectedElements == null || selectedElements.isEmpty()) {
            selectionOutlet.setText("No selection.");
            extrapolatedOutlet.setText("");
            sliderOutlet.setValue(0);
            sliderOutlet.setMax(1);
        } else {

            selected.clear();

            for (SelectedElement selectedElement : selectedElements) {
                selected.add(XPathWrapperFactory.createXPathWrapper(selectedElement.getElement()));
            }

            // In row mode, all selected wrappers are merged into one path, and the slider range
            // grows to its item count so a truncation index can be picked.
            if (this.extrapolateRelativeto==null){
                extrapolated = XPathWrapperActions.rowExtrapolation(selected);

                selectionOutlet.setText("Selected " + (selected.size() == 1 ? "1 element" : "multiple elements") + ".");
                extrapolatedOutlet.setText(extrapolated.toIndexedNamePathStringWithBreaks());
                sliderOutlet.setMax(extrapolated.getItems().size());
            }else{
                
                // Column extrapolation needs exactly one element next to the reference path
                if (selected.size()!=1){
                    extrapolatedOutlet.setText("Invalid selection!");
                }else{
                    
                    
                    // Combines the reference path with the single selected wrapper into the column
                    // path shown in the label.
                    extrapolated = XPathWrapperActions.columnExtrapolation(this.extrapolateRelativeto, selected.get(0));
                    
                    
                    extrapolatedOutlet.setText(extrapolated.toIndexedNamePathStringWithBreaks());
                }
                
            }
        }
    }
}
