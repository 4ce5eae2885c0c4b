/*
 * Exposes a private boolean field as an observable Boolean value that JavaFX listeners and
 * bindings can watch.
 */
package be.dradenia.telin.tools.utilities.javafx;

import javafx.beans.value.ObservableValueBase;

public class Changable extends ObservableValueBase<Boolean> {

    private boolean changed;

    @Override
    public Boolean getValue() {
        return changed;
    }
}
