package be.dradenia.telin.tools.admin.modules;

import javafx.beans.property.StringProperty;
import javafx.scene.layout.BorderPane;

/**
 * User interface element that provides a way to manage different aspects of this project.
 */
public abstract class AbstractModule extends BorderPane {
    /**
     * Every module gets the "config" style class, so one stylesheet rule can target them all.
     */
    public AbstractModule() {
        getStyleClass().add("config");
    }

    /**
     * Text that summarizes what the module holds.
     */
    public abstract StringProperty detailProperty();
}
