/*
 * JavaFX entry point: main hands the arguments to launch, which calls start; start touches the
 * shared repository first, then shows a 1500 by 800 window titled "Admin Tool" whose root is a
 * RootViewController styled by the admintools stylesheet.
 */
package be.dradenia.telin.tools.admin;

import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManagerRepository;
import be.dradenia.telin.tools.exceptions.InvalidCrawlerTypeException;

import java.sql.SQLException;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Admin extends Application {

	@Override
	public void start(Stage primaryStage) throws SQLException, InvalidCrawlerTypeException {
		
		DatabaseObjectManagerRepository.sharedInstance(); // Initialize the repository.
		
		Scene scene = new Scene(new RootViewController(), 1500, 800);
		scene.getStylesheets().add("/be/dradenia/telin/tools/admin/css/admintools.css");
		
		primaryStage.setTitle("Admin Tool");
		primaryStage.setScene(scene);
		primaryStage.show();
	}

	/**
	 * Launches the JavaFX application.
	 * 
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		launch(args);
	}
	
}
