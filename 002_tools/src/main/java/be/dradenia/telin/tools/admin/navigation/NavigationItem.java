/*
 * A button that, when pressed, hands its fixed content node to a delegate, which decides how to
 * show it. The two shorter constructors pass null for the missing text and graphic.
 */
package be.dradenia.telin.tools.admin.navigation;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;

public class NavigationItem extends Button {
    private final Node content;
    private final NavigationItemDelegate delegate;

    public NavigationItem(NavigationItemDelegate delegate, Node content) {
        this(delegate, content, null, null);
    }

    public NavigationItem(NavigationItemDelegate delegate, Node content, String text) {
        this(delegate, content, text, null);
    }

    public NavigationItem(NavigationItemDelegate delegate, Node content, String text, Node graphic) {
        super(text, graphic);

        this.delegate = delegate;
        this.content = content;

        this.addActionListener();
    }

    /**
     * Called once from the constructor after both fields are set; it replaces any action handler
     * set earlier on this button.
     */
    private void addActionListener() {
        this.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                NavigationItem.this.delegate.navigateTo(NavigationItem.this.content);
            }
        });
    }
}
