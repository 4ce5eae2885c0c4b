/*
 * Serves as the window's root: a menu bar on top with a home button and a Data menu, a status bar
 * at the bottom, and a centre area that shows Home or whatever node navigateTo receives. The
 * constructor registers the instance as a status text listener before anything else. Each status
 * update is applied on the JavaFX thread: it shows the text, holds it and then fades it.
 * statusOutlet and statusTransition are the state shared between the layout and those updates.
 */
package be.dradenia.telin.tools.admin;

import be.dradenia.telin.tools.admin.navigation.NavigationItemDelegate;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManager;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObjectManagerRepository;
import be.dradenia.telin.tools.exceptions.InvalidCrawlerTypeException;
import be.dradenia.telin.tools.models.excel.ExcelImportDelegate;
import be.dradenia.telin.tools.models.excel.ExcelImporter;
import be.dradenia.telin.tools.utilities.StatusTextListener;
import be.dradenia.telin.tools.utilities.StatusTextManager;
import be.dradenia.telin.tools.utilities.javafx.DialogFactory;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

public class RootViewController extends BorderPane implements NavigationItemDelegate, StatusTextListener {
	
	private final Label statusOutlet = new Label();
	
	/**
	 * Holds the hold-then-fade animation now running, so that a newer update can stop it. It stays
	 * null until the first update.
	 */
	private SequentialTransition statusTransition;
	
	public RootViewController() throws SQLException, InvalidCrawlerTypeException {
		
		// Registering first means the update fired at the end of this constructor reaches this
		// instance.
		StatusTextManager.addStatusTextListener(this);
		
		// Prerequisites.
		
		final Home home = new Home(this);
		
		// Build menubar.
		
		MenuBar menuBar = new MenuBar();
		
		Menu dataMenu = new Menu("Data");
		
		MenuItem reloadItem = new MenuItem("Reload...");
		reloadItem.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent t) {
				
				DialogFactory.createConfirmationDialog("Warning", "This will reload all data from the database. It might take a few moments. Are you sure you want to do this now?", new DialogFactory.ConfirmationDialogDelegate() {

					@Override
					public void confirmationDialogYesCallback() {
						
						// Managers are reloaded one after another. A failure is logged and
						// reported in the status bar, and the loop goes on to the next manager.
						for (DatabaseObjectManager dbom : DatabaseObjectManagerRepository.sharedInstance().getManagers()) {
							try {
								
								dbom.reloadData();
								
								// Each table fires its own update, and each update stops the
								// previous animation, so only the last message stays on screen.
								StatusTextManager.fireStatusTextUpdate("Reloaded all data from table: " + dbom.getTable());
								
							} catch (Exception ex) {
								Logger.getLogger(RootViewController.class.getName()).log(Level.SEVERE, null, ex);
								
								StatusTextManager.fireStatusTextUpdate("Exception reloading data from table: " + dbom.getTable() + ": " + ex.getMessage());
							}
						}
						
					}

					@Override
					public void confirmationDialogNoCallback() {}
					
				}).show();
				
			}
		});
		
		dataMenu.getItems().add(reloadItem);
		
		MenuItem excelImportItem = new MenuItem("Import excel...");
		excelImportItem.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent t) {
				// On success the importer's delegate only prints to standard output; a failure
				// shows a dialog with the exception's message.
				new ExcelImporter(new ExcelImportDelegate() {
					@Override
					public void importDone() {
						System.out.println("Import done!");
					}

					@Override
					public void importFailedWithException(Exception e) {
						DialogFactory.createMessageDialog("Error", "An error occurred during the import:\n" + e.getMessage()).show();
					}
				}).show();
			}
		});
		
		dataMenu.getItems().add(excelImportItem);
		
		// The menu has no text and no items; its only content is the label graphic, whose click
		// handler brings back the home view.
		Menu homeMenu = new Menu();
		Label homeButton = new Label();
		homeButton.getStyleClass().add("homebutton");
		
		homeButton.setOnMouseClicked(new EventHandler<MouseEvent>() {
			
			@Override
			public void handle(MouseEvent event) {
				
				setCenter(home);
				
			}
		});
		
		homeMenu.setGraphic(homeButton);
		
		menuBar.getMenus().addAll(homeMenu, dataMenu);
		
		// Build status bar.
		
		statusOutlet.setMaxWidth( Double.MAX_VALUE );
		statusOutlet.setAlignment(Pos.CENTER);
		statusOutlet.setTextAlignment(TextAlignment.CENTER);
		// Binding the minimum width to the root's width makes the label span the whole bar, so the
		// centred text stays centred as the window resizes.
		statusOutlet.minWidthProperty().bind(this.widthProperty());
		
		ToolBar toolBar = new ToolBar(statusOutlet);
		toolBar.setMaxWidth(Double.MAX_VALUE);
		
		// Build this instance.
		
		setTop(menuBar);
		setBottom(toolBar);
		setCenter(home);

		StatusTextManager.fireStatusTextUpdate("Succesfully loaded admin tools.");
		
	}

	@Override
	public void updateStatusText(final String text) {
		
		// Callers may be on any thread; the body runs on the JavaFX thread, which is the only
		// place statusTransition and the label are touched.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				// Without this, an older fade could keep dimming the new text part way through.
				if (statusTransition != null) {
					statusTransition.stop();
				}
				statusOutlet.setText(text);
				// A previous fade may have left the label at 0.3, so opacity is reset before the
				// new text is shown.
				statusOutlet.setOpacity(1);
				
				FadeTransition ft = new FadeTransition(Duration.millis(1000), statusOutlet);
				ft.setFromValue(1);
				ft.setToValue(0.3);
				ft.setCycleCount(1);
				ft.setAutoReverse(false);
				
				// For example, an update shows the text at full opacity for 2000 ms, then fades it
				// from 1 to 0.3 over 1000 ms. It ends 3 seconds after the update and stays at 0.3
				// until the next one.
				statusTransition = new SequentialTransition(new PauseTransition(Duration.millis(2000)), ft);
				statusTransition.play();
			}
			
		});
		
	}

	@Override
	public void navigateTo(Node content) {
		// Called by navigation items; it replaces the centre, and the home button can restore Home
		// later.
		this.setCenter(content);
	}
	
}
