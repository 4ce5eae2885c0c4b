/*
 * Builds the browser's navigation bar: back and forward buttons on the left, an address field over
 * a load progress bar in the centre, a Go! button on the right and a separator below. Each control
 * is wired to the web engine of the given BrowserController. Button enablement follows the history
 * index, the field text follows the engine location except while focused, and the progress bar and
 * field fading follow the load worker state. Pressing Enter in the field or clicking Go! sends the
 * typed address through tryToLoadURL to BrowserController.loadUrl.
 */
package be.dradenia.telin.tools.configuration.gui.browser;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

public class NavigationController extends BorderPane {

    private Button historyBackButton;
    private Button historyForwardButton;
    private TextField urlTextField;
    private Button goButton;
    private final BrowserController browser;

    public NavigationController(final BrowserController browser) {
        this.browser = browser;

        // Recomputes both history buttons on every index change. Back is enabled for any index
        // above 0, and forward only while entries exist after the current one, so with three
        // entries at index 2 back is on and forward is off.
        browser.getBrowser().getEngine().getHistory().currentIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldIndex, Number newIndex) {
                if (newIndex.intValue() != 0) {
                    historyBackButton.setDisable(false);
                } else {
                    historyBackButton.setDisable(true);
                }

                if (newIndex.intValue() == browser.getBrowser().getEngine().getHistory().getEntries().size() - 1) {
                    historyForwardButton.setDisable(true);
                } else {
                    historyForwardButton.setDisable(false);
                }
            }
        });

        HBox navBox = new HBox();
        historyBackButton = new Button("<");
        historyBackButton.setFocusTraversable(false);
        // Both buttons start disabled because the index listener only reacts to later changes, not
        // to the state at construction.
        historyBackButton.setDisable(true);
        historyBackButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                // Steps one entry back in the engine history, and the index listener then updates
                // both buttons for the new position.
                browser.getBrowser().getEngine().getHistory().go(-1);
            }
        });
        historyForwardButton = new Button(">");
        historyForwardButton.setFocusTraversable(false);
        historyForwardButton.setDisable(true);
        historyForwardButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                browser.getBrowser().getEngine().getHistory().go(1);
            }
        });
        navBox.getChildren().addAll(historyBackButton, historyForwardButton);

        urlTextField = new TextField();
        urlTextField.setPromptText("Enter a URL...");
        // While unfocused, the field mirrors the engine location. A bound property cannot be set,
        // so the listener below unbinds it on focus gain to allow typing. Rebinding on focus loss
        // drops any edit that was not submitted; Go! takes no focus, so it still reads the edit.
        urlTextField.textProperty().bind(browser.getBrowser().getEngine().locationProperty());
        // Detach the text from the engine location while the user is editing it
        urlTextField.focusedProperty().addListener(
                new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> paramObservableValue, Boolean oldValue, Boolean newValue) {
                        if (newValue) {
                            urlTextField.textProperty().unbind();
                        } else {
                            urlTextField.textProperty().bind(browser.getBrowser().getEngine().locationProperty());
                        }
                    }
                });

        // Enter submits the typed text, which is still unbound from the location because the field
        // has focus while typing.
        urlTextField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent paramT) {
                tryToLoadURL();
            }
        });

        urlTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> paramObservableValue, Boolean oldValue, Boolean newValue) {
                // Selection is deferred to a later run on the FX thread, after the current focus
                // event has finished. Focus is checked again because it may have moved by then,
                // and an empty field is left unselected.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (urlTextField.isFocused() && !urlTextField.getText().isEmpty()) {
                            urlTextField.selectAll();
                        }
                    }
                });
            }
        });

        goButton = new Button("Go!");
        goButton.setFocusTraversable(false);
        // Go! reacts to mouse clicks rather than ActionEvents, and since it takes no focus the
        // field keeps its unsubmitted edit.
        goButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                tryToLoadURL();
            }
        });

        setLeft(navBox);

        StackPane sp = new StackPane();
        // The bar is placed first in the stack pane, so it sits behind the URL field and is
        // stretched to fill the same area.
        final ProgressBar pb = new ProgressBar();

        pb.setOpacity(0.3);
        pb.setMaxWidth(Double.MAX_VALUE);
        pb.setMaxHeight(Double.MAX_VALUE);
        pb.progressProperty().bind(browser.getBrowser().getEngine().getLoadWorker().progressProperty());
        browser.getBrowser().getEngine().getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> paramObservableValue, Worker.State oldState, Worker.State newState) {
                // While a load runs, the bar is shown and the field drops to 25% opacity so the
                // progress shows through it. Any other state hides the bar and restores full
                // opacity, and a null state changes nothing.
                if (newState != null) {
                    pb.setVisible(newState == Worker.State.RUNNING);
                    urlTextField.setOpacity(newState == Worker.State.RUNNING ? 0.25 : 1.0);
                }
            }
        });

        sp.getChildren().addAll(pb, urlTextField);
        setCenter(sp);
        setRight(goButton);
        setBottom(new Separator(Orientation.HORIZONTAL));
    }

    /**
     * Empty text is ignored, and any other text goes to the browser unchanged, with no address
     * checks here.
     */
    private void tryToLoadURL() {
        if (!urlTextField.getText().isEmpty()) {
            tryToLoadURL(urlTextField.getText());
        }
    }

    private void tryToLoadURL(String url) {
        browser.loadUrl(url);
    }
}
