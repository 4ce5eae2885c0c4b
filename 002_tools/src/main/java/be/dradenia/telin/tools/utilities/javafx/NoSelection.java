/*
 * Shows a single message centred in a pane, wrapping long text over several lines within the
 * available width.
 */
package be.dradenia.telin.tools.utilities.javafx;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;

public class NoSelection extends BorderPane {

    public NoSelection(String msg) {

        Label label = new Label(msg);
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);
        label.setWrapText(true);

        setCenter(label);
    }
}
