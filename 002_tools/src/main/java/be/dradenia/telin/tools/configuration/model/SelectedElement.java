/*
 * Wraps one DOM element and drives its inline style attribute from a stack of display modes plus
 * hover and selected flags. The style found at construction is kept as the base. Each change
 * rewrites the attribute as that base followed by one background-color rule, chosen with hover
 * first, then selection, then the top mode. revert writes the base style back, and isDefault tells
 * the owning list when the wrapper carries no state.
 */
package be.dradenia.telin.tools.configuration.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class SelectedElement {

	private final boolean BORDERS = false;

	private String originalStyle;
	private Element element;
	/**
	 * Used as a stack: the last entry is the current mode and the one getStyle colours.
	 */
	private List<Style> modes;
	private boolean hover;
	private boolean selected;

	public SelectedElement(Element element) {
		modes = new ArrayList<Style>();

		originalStyle = element.getAttribute("style");
		this.element = element;
		hover = false;
		selected = false;
	}

	public enum Style {
		EXTRAPOLATED, HIGHLIGHTED, PARENTKEY, RECORD, ATTRIBUTE, LINK, CONTEXT
	}

	public void setHover(boolean h) {
		hover = h;
		// Restyles with the top mode, so clearing hover falls back to the selection or mode colour
		// rather than to the base style.
		applyStyle(getStyle(modes.isEmpty() ? null : modes.get(modes.size() - 1)));
	}

	public boolean getHover() {
		return hover;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		applyStyle(getStyle(modes.isEmpty() ? null : modes.get(modes.size() - 1)));
	}

	public void setMode(Style mode) {
		modes.clear();
		appendMode(mode);
	}

	public void appendMode(Style mode) {
		modes.add(mode);
		applyStyle(mode);
	}

	public void revertMode(Style mode) {
		if (modes.contains(mode)) {
			// Only the first occurrence is removed; if the stack empties, revert also clears the
			// selection.
			modes.remove(mode);
		}
		if (!modes.isEmpty()) {
			applyStyle(modes.get(modes.size() - 1));
		} else {
			revert();
		}
	}

	public boolean isDefault() {
		return modes.isEmpty() && !hover && !selected;
	}

	public void revertOne() {
		// With one mode left, revert runs instead, which also clears the selection and writes the
		// base style even while hovered.
		if (modes.size() >= 2) {
			modes.remove(modes.size() - 1);
			applyStyle(modes.get(modes.size() - 1));
		} else {
			revert();
		}
	}

	private void applyStyle(Style mode) {
		applyStyle(getStyle(mode));
	}

	private void applyStyle(String style) {
		element.setAttribute("style", style);
	}

	/**
	 * Earlier checks win: a hovered element whose top mode is RECORD gets the hover colour, and
	 * with no flags and a null mode the base style comes back unchanged.
	 */
	private String getStyle(Style mode) {
		
		if (hover){
			return originalStyle + ";background-color:#D8D8D8;";
		}
		if (selected){
			return originalStyle + ";background-color:#FFCC99;";
		}
		if (mode == Style.EXTRAPOLATED){
			return originalStyle + ";background-color:#66FF66;";
		}
		
		if (mode == Style.HIGHLIGHTED){
			return originalStyle + ";background-color:#FF6666;";
		}
		if (mode == Style.PARENTKEY){
			return originalStyle + ";background-color:#CCCCFF;";
		}
		if (mode == Style.ATTRIBUTE){
			return originalStyle + ";background-color:#FFFFCC;";
		}
		if (mode == Style.LINK){
			return originalStyle + ";background-color:#CCFFFF;";
		}

		if (mode == Style.RECORD){
			return originalStyle + ";background-color:#CCFFCC;";
		}
		if (mode == Style.CONTEXT){
			return originalStyle + ";background-color:#99FF99;";
		}

		return originalStyle;
	}

	/**
	 * Hover is not reset here, so a hovered element still fails isDefault.
	 */
	public void revert() {
		modes.clear();
		selected = false;
		element.setAttribute("style", originalStyle);
	}

	public Element getElement() {
		return element;
	}

	public void toggle(Style mode) {
		if (modes.size() > 0 && modes.get(modes.size() - 1).equals(mode)) {
			revertOne();
		} else {
			appendMode(mode);
		}
	}

	public Style getCurrentMode() {
		if (modes.size() > 0) {
			return modes.get(modes.size() - 1);
		}
		return null;
	}

}
