/*
 * JavaFX application whose main launches the toolkit; start sets nothing up on the primary stage.
 */
package be.dradenia.telin.tools.analysis;

import javafx.application.Application;
import javafx.stage.Stage;

public class AnalysisEngine extends Application {
    @Override
    public void start(Stage primaryStage) {
    }

    public static void main(String[] args) {
        launch(args);
    }
}
