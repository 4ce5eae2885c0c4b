/*
 * Callback given the tree item that has changed.
 */
package be.dradenia.telin.tools.utilities;

import javafx.scene.control.TreeItem;

public interface TreeItemChangedListener<T> {
	
	public void treeItemChanged(TreeItem<T> treeItem);
	
}
