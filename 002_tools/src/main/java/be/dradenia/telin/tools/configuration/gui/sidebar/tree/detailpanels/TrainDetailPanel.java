/*
 * Builds a sidebar panel that trains where a location item points, using the elements the user has
 * selected in the browser. The constructor registers a selection listener that reports how many
 * elements are selected. It also adds a Train button that turns the selected elements into XPath
 * wrappers and merges them with rowExtrapolation. The result is stored on the item as its absolute
 * location and, for non-absolute items, also as a location relative to the parent. After training,
 * the delegate is asked to show the selection and both status labels are refreshed; the same
 * refresh runs once when the panel is built.
 */
package be.dradenia.telin.tools.configuration.gui.sidebar.tree.detailpanels;

import be.dradenia.telin.tools.configuration.gui.browser.BrowserController;
import be.dradenia.telin.tools.configuration.model.SelectedElement;
import be.dradenia.telin.tools.models.crawler.treeitems.LocationItem;
import be.dradenia.telin.tools.utilities.ElementSelectionChangeListener;
import be.dradenia.telin.tools.utilities.StatusTextManager;
import be.dradenia.telin.xpath.XPathWrapper;
import be.dradenia.telin.xpath.XPathWrapperActions;
import be.dradenia.telin.xpath.XPathWrapperFactory;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;

import org.w3c.dom.Element;

public class TrainDetailPanel extends AbstractDetailPanel {

	private final BrowserController browser;
	private final TrainDetailPanelDelegate delegate;
	private final Label locationOutlet;
	/**
	 * Written both by the selection listener (selection count) and by updateExtrapolatedOutlet
	 * (match type), so it shows whichever of them wrote last.
	 */
	private final Label extrapolatedOutlet;
	private final LocationItem item;
	
	/**
	 * Initialize this panel for training the location of a given item.
	 * 
	 * @param item the location item to train.
	 * @param browser The BrowserController
	 * @param delegate
	 */
	public TrainDetailPanel(final LocationItem item,
			final BrowserController browser, TrainDetailPanelDelegate delegate, String trainingMessage) {
		super(item);
		this.item = item;
		this.delegate = delegate;

		this.browser = browser;
		

		locationOutlet = new Label();
		extrapolatedOutlet = new Label();
	
		// Update the selection text whenever the node selection changes.
		browser.getNodeSelection().addElementSelectionChangeListener(new ElementSelectionChangeListener() {
			@Override
			public void selectionChanged(SelectedElement element) {
				// The passed element is ignored and the whole selected list is re-read, because
				// batch changes fire with null. With nothing selected, the text is reset only when
				// the item has no location, so a trained item keeps its match text.
				List<SelectedElement> selectedElements = browser.getNodeSelection().getSelectedElements();
				if (selectedElements == null || selectedElements.isEmpty()) {
					if (!item.hasLocation()){
						extrapolatedOutlet.setText("No selection");
					}
				} else {
					extrapolatedOutlet.setText(selectedElements.size() > 1 ?"Multiple selection":"Single selection");
				}
			}
		});
		
		final Button train = new Button("Train");
		train.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent t) {
				List<SelectedElement> selectedElements = getBrowser().getNodeSelection().getSelectedElements();
				if (selectedElements.isEmpty()) {
					// clear restores every tracked element's original style, which removes
					// leftover hover and mode highlights as well as the selection.
					getBrowser().getNodeSelection().clear();//remove any remaining highlighting
					StatusTextManager.fireStatusTextUpdate("Select some samples to extrapolate from!");
				} else {
					
					// One sample gives a single match; two or more mark the item as extrapolated,
					// which updateExtrapolatedOutlet then shows as Multiple matches.
					item.setExtrapolated(selectedElements.size()>1);
					
					ArrayList<XPathWrapper> wrappers = new ArrayList<XPathWrapper>();
					for (SelectedElement selectedElement : selectedElements){
						wrappers.add(XPathWrapperFactory.createXPathWrapper(selectedElement.getElement()));
					}
					XPathWrapper extrapolated = XPathWrapperActions.rowExtrapolation(wrappers);
					// The merged path is stored as the absolute location for every item, before
					// the absolute or relative branch below.
					item.setAbsoluteLocation(extrapolated);
					
					if (item.isAbsolute()){
						item.setLocation(extrapolated);
					}else{
						// Relative items need their parent found in the current document;
						// columnExtrapolation then derives the item's location from the parent's
						// wrapper and the merged path.
						Element parent = getBrowser().evaluateFirstElement(item.getParentKey());
						if (parent == null){
							StatusTextManager.fireStatusTextUpdate("The current item's parent can't be evaluated in the current document!");
							// Returning here skips the delegate call and the label refresh,
							// although the extrapolated flag and the absolute location are already
							// set.
							return;
						}else{
							item.setLocation(XPathWrapperActions.columnExtrapolation(XPathWrapperFactory.createXPathWrapper(parent), extrapolated));
						}
					}
					getDelegate().requestShowSelection();
					updateLocationOutlet();
					updateExtrapolatedOutlet();
					
				}
			}
		});

		BorderPane training = new BorderPane();
		training.setMaxWidth(Double.MAX_VALUE);

		Button showAll = new Button("Show all");
		showAll.setMaxWidth(Double.MAX_VALUE);
		showAll.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent t) {
				browser.showElements(item,false);
			}
		});
		// Non-leaf items get only this hint; the Train button and both labels are added below only
		// for leaves.
		Label selection = new Label(item.isLeaf()?"Select a few examples.":"Can only train leaves.");
		selection.setMaxWidth(Double.MAX_VALUE);
		selection.setTextAlignment(TextAlignment.CENTER);
		training.setTop(selection);
		
		// Show all is offered only to items whose location is not absolute.
		if (!item.isAbsolute()){
			training.setBottom(showAll);
		}
		
		
		if (item.isLeaf()){
			BorderPane container = new BorderPane();
			BorderPane.setAlignment(locationOutlet, Pos.CENTER_LEFT);
			container.setTop(extrapolatedOutlet);
			container.setRight(train);
			container.setCenter(locationOutlet);
			container.setMaxWidth(Double.MAX_VALUE);
			training.setCenter(container);
		}
		
		getChildren().addAll(new Node[]{new Separator(Orientation.HORIZONTAL),training});

		// The initial label text comes from the item's existing state, so a previously trained
		// item shows its match type at once.
		updateLocationOutlet();
		updateExtrapolatedOutlet();
		
	}

	private void updateLocationOutlet() {
		locationOutlet
				.setText(item.hasLocation() ? "Location being shown. "
						: "Set a location: ");
	}
	
	private void updateExtrapolatedOutlet() {
		if  (!item.hasLocation()){
			extrapolatedOutlet.setText("No selection");
		}else{
			extrapolatedOutlet.setText(item.isExtrapolated()?"Multiple matches":"Single match");
		}
	}

	public BrowserController getBrowser() {
		return browser;
	}

	public TrainDetailPanelDelegate getDelegate() {
		return delegate;
	}

}
