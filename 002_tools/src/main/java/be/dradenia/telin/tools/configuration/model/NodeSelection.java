/*
 * Tracks how each DOM element in the browser is currently styled, keeping one SelectedElement
 * wrapper per element while it differs from its default state. The single-element and toggle
 * methods find or create the wrapper by identity, change it, and drop it once isDefault holds
 * again. They then notify every listener, passing the wrapper for one-element changes and null for
 * batch operations. setHover changes style but notifies no one. Listeners queued for removal are
 * taken out only after the next notification has finished.
 */
package be.dradenia.telin.tools.configuration.model;

import be.dradenia.telin.tools.utilities.ElementSelectionChangeListener;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class NodeSelection {

	/**
	 * Wrappers with a non-default state; clearSelection replaces this list with a new one, while
	 * the getters hand out fresh copies.
	 */
	private List<SelectedElement> elements;

	private List<ElementSelectionChangeListener> elementSelectionChangeListeners;

	/**
	 * Filled by addElementSelectionChangeListenerToRemove and emptied after each notification, so
	 * a listener can unsubscribe itself from inside its own callback without altering the list
	 * being iterated.
	 */
	private List<ElementSelectionChangeListener> elementSelectionChangeListenersToRemove;

	public NodeSelection() {
		elementSelectionChangeListeners = new ArrayList<ElementSelectionChangeListener>();
		elementSelectionChangeListenersToRemove = new ArrayList<ElementSelectionChangeListener>();

		elements = new ArrayList<SelectedElement>();
	}

	/**
	 * Selection is set to true, so no wrapper can become default here and none is removed;
	 * listeners are told once, with null, after the whole batch.
	 */
	public void setSelectedBatch(List<Element> _elements) {
		SelectedElement se;
		for (Element element : _elements) {
			se = getSelectedElement(element);
			if (se == null) {
				se = new SelectedElement(element);
				elements.add(se);
			}
			se.setSelected(true);
		}
		fireElementSelectionChanged(null);
	}

	public void setModeBatch(List<Element> _elements, SelectedElement.Style mode) {

		SelectedElement se;
		for (Element element : _elements) {
			se = getSelectedElement(element);
			if (se == null) {
				se = new SelectedElement(element);
				elements.add(se);
			}
			se.setMode(mode);
			if (se.isDefault()) {
				elements.remove(se);
			}
		}
		fireElementSelectionChanged(null);
	}

	public void toggleSelectedBatch(List<Element> _elements) {
		SelectedElement se;
		for (Element element : _elements) {
			se = getSelectedElement(element);
			if (se == null) {
				se = new SelectedElement(element);
				elements.add(se);
			}
			// Each element flips on its own: in a batch where one element is selected and one is
			// not, the two swap states.
			se.setSelected(!se.isSelected());
			if (se.isDefault()) {
				elements.remove(se);
			}
		}
		fireElementSelectionChanged(null);
	}

	public void toggleMode(Element element, SelectedElement.Style mode) {
		SelectedElement se = getSelectedElement(element);
		if (se == null) {
			se = new SelectedElement(element);
			elements.add(se);
		}
		// If mode is already on top it is popped, otherwise it is pushed. For example, modes
		// [RECORD] toggled with RECORD fall back to revert; the wrapper becomes default if it is
		// not hovered and is then dropped.
		se.toggle(mode);
		if (se.isDefault()) {
			elements.remove(se);
		}
		fireElementSelectionChanged(se);
	}

	public void toggleSelected(Element element) {
		SelectedElement se = getSelectedElement(element);
		if (se == null) {
			se = new SelectedElement(element);
			elements.add(se);
		}
		se.setSelected(!se.isSelected());
		if (se.isDefault()) {
			elements.remove(se);
		}
		fireElementSelectionChanged(se);
	}

	public void setSelected(Element element, boolean selected) {
		SelectedElement se = getSelectedElement(element);
		if (se == null) {
			se = new SelectedElement(element);
			elements.add(se);
		}
		se.setSelected(selected);
		if (se.isDefault()) {
			elements.remove(se);
		}
		fireElementSelectionChanged(se);
	}

	public void setHover(Element element, boolean hover) {
		SelectedElement se = getSelectedElement(element);
		if (se == null) {
			se = new SelectedElement(element);
			elements.add(se);
		}
		// Hover changes restyle the element but, unlike the other setters, fire no notification.
		se.setHover(hover);
		if (se.isDefault()) {
			elements.remove(se);
		}
	}

	public void setMode(Element element, SelectedElement.Style mode) {
		SelectedElement se = getSelectedElement(element);
		if (se == null) {
			se = new SelectedElement(element);
			elements.add(se);
		}
		// No default check is needed here, since appending a mode leaves the stack non-empty.
		se.setMode(mode);
		fireElementSelectionChanged(se);
	}

	private boolean isManaged(Element element) {
		return getSelectedElement(element) != null;
	}

	private SelectedElement getSelectedElement(Element element) {
		for (SelectedElement se : elements) {
			// Elements are compared by identity, so two distinct nodes with equal content get
			// separate wrappers.
			if (se.getElement() == element) {
				return se;
			}
		}
		return null;
	}

	/**
	 * Every tracked element gets its original style attribute back before the list is emptied.
	 */
	public void clear() {

		for (SelectedElement se : elements) {
			se.revert();
		}
		elements.clear();
		fireElementSelectionChanged(null);
	}

	public void clearSelection() {

		for (SelectedElement se : elements) {
			se.setSelected(false);
		}

		// drop all the items that are default now
		List<SelectedElement> unselected = new ArrayList<SelectedElement>();

		// The wrappers kept are those still carrying a mode or hover. Collecting them into a new
		// list avoids removing entries from the list being iterated.
		for (SelectedElement se : elements) {
			if (!se.isDefault()) {
				unselected.add(se);
			}
		}
		
		
		elements = unselected;
		fireElementSelectionChanged(null);
	}

	/**
	 * With null, the top mode of every wrapper is popped; otherwise only wrappers whose top mode
	 * equals mode are affected. For example, [RECORD, LINK] reverted with LINK becomes [RECORD],
	 * while [LINK] goes through revert, which also clears the selection. Wrappers left default
	 * stay in the list.
	 */
	public void revert(SelectedElement.Style mode) {

		for (SelectedElement se : elements) {
			if (mode == null) {
				se.revertOne();
			} else {
				if (se.getCurrentMode() == mode) {
					se.revertOne();
				}
			}
		}
		fireElementSelectionChanged(null);
	}

	/**
	 * A listener that should be notified when the element selection changes.
	 * 
	 * @param listener
	 */
	public void addElementSelectionChangeListener(
			ElementSelectionChangeListener listener) {
		elementSelectionChangeListeners.add(listener);
	}

	/**
	 * Schedules a listener for removal after the next notification.
	 * 
	 * @param listener
	 */
	public void addElementSelectionChangeListenerToRemove(
			ElementSelectionChangeListener listener) {
		elementSelectionChangeListenersToRemove.add(listener);
	}

	private void purgeElementSelectionChangeListenerToRemove() {
		for (ElementSelectionChangeListener l : elementSelectionChangeListenersToRemove) {
			removeElementSelectionChangeListener(l);
		}
		elementSelectionChangeListenersToRemove.clear();
	}

	/**
	 * Notifies all listeners that the selection has changed.
	 * 
	 */
	public void fireElementSelectionChanged(SelectedElement element) {
		// Inform all listeners.
		for (ElementSelectionChangeListener escl : elementSelectionChangeListeners) {
			escl.selectionChanged(element);
		}
		// And remove listeners from the list of listeners to remove..
		purgeElementSelectionChangeListenerToRemove();
	}

	/**
	 * Matches only the top of each mode stack; passing null returns the wrappers that have no
	 * mode.
	 */
	public List<SelectedElement> getElements(SelectedElement.Style mode) {
		List<SelectedElement> result = new ArrayList<SelectedElement>();
		for (SelectedElement se : elements) {
			if (se.getCurrentMode() == mode) {
				result.add(se);
			}
		}
		return result;
	}

	/**
	 * Returns a new list on each call, empty rather than null when nothing is selected.
	 */
	public List<SelectedElement> getSelectedElements() {
		List<SelectedElement> result = new ArrayList<SelectedElement>();
		for (SelectedElement selectedElement : elements) {
			if (selectedElement.isSelected()) {
				result.add(selectedElement);
			}
		}
		return result;
	}

	public void removeElementSelectionChangeListener(
			ElementSelectionChangeListener listener) {
		elementSelectionChangeListeners.remove(listener);
	}

}
