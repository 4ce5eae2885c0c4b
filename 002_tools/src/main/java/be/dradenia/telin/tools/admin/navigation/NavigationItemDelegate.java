/*
 * Callback that NavigationItem invokes with its content node on each press.
 */
package be.dradenia.telin.tools.admin.navigation;

import javafx.scene.Node;

public interface NavigationItemDelegate {
    void navigateTo(Node content);
}
