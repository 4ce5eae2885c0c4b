/*
 * Keeps the single in-memory list of configurations, fetched once from the configuration database,
 * and builds the JavaFX screens that edit it. A modal dialog inserts a new configuration into the
 * database and then into the list. The editor pane shows that list on the left. Selecting an entry
 * loads a working copy into a detail editor, where a browser, a similar-pages panel and a
 * data-structure tree let the user change it. Saving runs on a background thread, and only after
 * it succeeds are the saved values copied back into the listed entry, so unsaved edits never reach
 * the list.
 */
package be.dradenia.telin.tools.models.crawler;

import be.dradenia.telin.tools.configuration.gui.browser.BrowserController;
import be.dradenia.telin.tools.configuration.gui.sidebar.similarpages.SimilarPagesController;
import be.dradenia.telin.tools.configuration.gui.sidebar.tree.ConfigurationTree;
import be.dradenia.telin.tools.configuration.gui.sidebar.tree.ConfigurationTreeController;
import be.dradenia.telin.tools.database.AsynchronousDatabaseDelegate;
import be.dradenia.telin.tools.database.ConfigDBProxy;
import be.dradenia.telin.tools.models.crawler.similarpages.PageGenerator;
import be.dradenia.telin.tools.models.crawler.treeitems.ConfigurationItem;
import be.dradenia.telin.tools.utilities.StatusTextManager;
import be.dradenia.telin.tools.utilities.javafx.DialogFactory;
import be.dradenia.telin.tools.utilities.javafx.NoSelection;
import be.dradenia.telin.tools.validation.FailedValidation;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class ConfigurationManager {
	/**
	 * Created lazily by sharedInstance(). If the database fetch throws, the field stays null, so
	 * the next call tries again.
	 */
	private static ConfigurationManager sharedInstance;
	
	/**
	 * The editor's ListView is backed by this list directly, so adding or removing here updates
	 * the list view.
	 */
	private final ObservableList<Configuration> configurations;
	
	private ConfigurationManager() throws Exception {
		configurations = ConfigDBProxy.sharedInstance().fetchConfigurations();
	}
	
	public static ConfigurationManager sharedInstance() {
		if(sharedInstance == null) {
			try {
				// Any exception from fetchConfigurations is wrapped in an unchecked
				// RuntimeException, so callers don't need to catch checked exceptions.
				sharedInstance = new ConfigurationManager();
			} catch(Exception ex) {
				throw new RuntimeException("Failed to instantiate shared instance of Configuration Manager!", ex);
			}
		}
		
		return sharedInstance;
	}
	
	public ObservableList<Configuration> getConfigurations() {
		return configurations;
	}
	
	public BorderPane getConfigurationEditor() {
		return new ConfigurationsEditor();
	}
	
	public void add() {
		new ConfigurationDialog().show();
	}
	
	/**
	 * Modal window for naming a new configuration. Pressing Enter in the field and clicking Add do
	 * the same thing, and both are ignored while the field is empty.
	 */
	private class ConfigurationDialog extends Stage {
		private ConfigurationDialog() {
			super();
			setTitle("Add a configuration");
			initModality(Modality.APPLICATION_MODAL);
			final VBox content = new VBox(5);
			double margin = 5;
			final TextField nameOutlet = new TextField();
			nameOutlet.setPromptText("configuration name");
			final Label label = new Label("Configuration name:");
			nameOutlet.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					if (!nameOutlet.getText().isEmpty()) {
						// The new configuration's root item gets the typed name as its id, and
						// that id becomes the configuration's name.
						_addConfiguration(new Configuration(new ConfigurationItem(nameOutlet.getText())));
					}
				}
			});
			final Button add = new Button("Add");
			add.setOnMouseClicked(
					new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							if (!nameOutlet.getText().isEmpty()) {
								_addConfiguration(new Configuration(new ConfigurationItem(nameOutlet.getText())));
							}
						}
					});
			Button cancel = new Button("Cancel");
			cancel.setOnMouseClicked(
					new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							closeLater();
						}
					});
			final HBox buttonBox = new HBox(5);
			buttonBox.getChildren().addAll(cancel, add);
			buttonBox.setAlignment(Pos.BASELINE_RIGHT);
			VBox.setMargin(buttonBox, new Insets(margin));
			VBox.setMargin(label, new Insets(margin));
			VBox.setMargin(nameOutlet, new Insets(0, margin, 0, margin));
			content.getChildren().addAll(label, nameOutlet, buttonBox);
			setScene(new Scene(content, 400, 100));
		}
		
		/**
		 * The database insert runs first. The in-memory list is only updated, and the dialog only
		 * closed, if no exception was thrown. On failure the error is logged and the dialog stays
		 * open.
		 */
		private void _addConfiguration(Configuration configuration) {
			try {
				ConfigDBProxy.sharedInstance().addConfiguration(configuration);
				configurations.add(configuration);
				closeLater();
			} catch(Exception ex) {
				Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		
		private void closeLater() {
			// The close is posted to the JavaFX thread instead of being done inside the event
			// handler.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					ConfigurationDialog.this.close();
				}
			});
		}
	}
	
	/**
	 * Master-detail pane with the configuration list on the left and the details pane in the
	 * centre. The details pane switches between a "no selection" placeholder and the single reused
	 * ConfigurationEditor.
	 */
	private class ConfigurationsEditor extends BorderPane {
		private final ConfigurationEditor configurationEditor;
		private final NoSelection noSelection;
		private final TitledPane contentTitle;
		private final ListView<Configuration> configurationsOutlet;
		
		private ConfigurationsEditor() {
			super();
			setStyle("-fx-background-color:black");
			configurationEditor = new ConfigurationEditor();
			noSelection = new NoSelection("Select a configuration to edit it.");
			contentTitle = new TitledPane("Details", noSelection);
			contentTitle.setCollapsible(false);
			contentTitle.setMaxWidth(Double.MAX_VALUE);
			contentTitle.setMaxHeight(Double.MAX_VALUE);
			configurationsOutlet = new ListView<Configuration>(configurations);
			configurationsOutlet.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
			configurationsOutlet.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Configuration>() {
				@Override
				public void changed(ObservableValue<? extends Configuration> observable, Configuration oldValue, Configuration newValue) {
					if (newValue == null) {
						// Content is only swapped when it actually changes, so reselecting does
						// not rebuild the scene graph.
						if (contentTitle.getContent() != noSelection) {
							contentTitle.setContent(noSelection);
						}
					} else {
						// The editor is loaded before it is shown. Otherwise it would briefly
						// display the previously selected configuration.
						configurationEditor.loadModel(newValue);
						if (contentTitle.getContent() == noSelection) {
							contentTitle.setContent(configurationEditor);
						}
						configurationEditor.electFirstResponder();
					}
				}
			});
			configurationsOutlet.setCellFactory(new Callback<ListView<Configuration>, ListCell<Configuration>>() {
				@Override
				public ListCell<Configuration> call(ListView<Configuration> listView) {
					return new ConfigurationCell();
				}
			});
			Button delete = new Button("Delete");
			// Delete is only enabled while an item is selected, so the selected item is non-null
			// when the handler reads its name.
			delete.disableProperty().bind(configurationsOutlet.getSelectionModel().selectedItemProperty().isNull());
			delete.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					DialogFactory.createConfirmationDialog("Warning!", "Are you sure you want to delete \"" +
							configurationsOutlet.getSelectionModel().getSelectedItem().getName() +
							"\"? This action can not be undone!",
							new DialogFactory.ConfirmationDialogDelegate() {
								@Override
								public void confirmationDialogYesCallback() {
									try {
										final Configuration tree = configurationsOutlet.getSelectionModel().getSelectedItem();
										// The selection is cleared before deleting, which shows
										// the placeholder again. If deleteConfiguration throws
										// SQLException, the entry stays in the list but is no
										// longer selected.
										configurationsOutlet.getSelectionModel().clearSelection();
										ConfigDBProxy.sharedInstance().deleteConfiguration(tree);
										configurations.remove(tree);
									} catch(SQLException ex) {
										Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
									}
								}

								@Override
								public void confirmationDialogNoCallback() {
								}
							})
							.show();
				}
			});
			Button add = new Button("Add...");
			add.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					ConfigurationManager.this.add();
				}
			});
			HBox buttons = new HBox(5);
			buttons.getChildren().addAll(delete, add);
			ToolBar toolbar = new ToolBar();
			// Adding add and delete to the toolbar moves them out of the buttons HBox, because a
			// JavaFX node can only have one parent at a time.
			toolbar.getItems().addAll(add, delete);
			BorderPane left = new BorderPane();
			BorderPane.setMargin(buttons, new Insets(5));
			left.setTop(toolbar);
			left.setCenter(configurationsOutlet);
			TitledPane leftTitle = new TitledPane("Configurations", left);
			leftTitle.setCollapsible(false);
			leftTitle.setMaxWidth(Double.MAX_VALUE);
			leftTitle.setMaxHeight(Double.MAX_VALUE);
			setLeft(leftTitle);
			setCenter(contentTitle);
		}
		
		/**
		 * Cells are reused for different items, so the old text binding is removed first. Calling
		 * setText on a bound property would throw.
		 */
		private class ConfigurationCell extends ListCell<Configuration> {
			@Override
			protected void updateItem(Configuration item, boolean empty) {
				textProperty().unbind();
				super.updateItem(item, empty);
				if(!empty && item != null) {
					// Because the text is bound to the listed configuration's id property, the
					// cell changes whenever that property does, for example when a save copies
					// values back.
					textProperty().bind(item.getDataStructure().id());
				} else {
					setText(null);
				}
			}
		}
		
		/**
		 * Edits a working copy held in model, while original is the entry shown in the list.
		 * Revert throws the copy away, and Save validates it and writes it to the database.
		 */
		private class ConfigurationEditor extends BorderPane {
			private final CheckBox runnableOutlet;
			private final TextField nameOutlet;
			private final BrowserController browserController = new BrowserController();
			private final SimilarPagesController similarPagesController;
			private ConfigurationTreeController configurationTreeController;
			private final TitledPane dataControllerContainer;
			
			private Configuration original;
			private Configuration model;
			
			private ConfigurationEditor() {
				super();
				nameOutlet = new TextField();
				runnableOutlet = new CheckBox("Is runnable");
				runnableOutlet.selectedProperty().addListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
						// The listener writes into model. This assumes loadModel has already run,
						// which the selection listener guarantees before the editor is shown.
						model.setRunnable(newValue);
					}
				});
				BorderPane sidebar = new BorderPane();
				Accordion accordion = new Accordion();
				similarPagesController = new SimilarPagesController(browserController);
				TitledPane similarPagesContainer = new TitledPane("Similar pages", similarPagesController);
				configurationTreeController = new ConfigurationTreeController(new ConfigurationTree(), browserController);
				dataControllerContainer = new TitledPane("Data structure", configurationTreeController);
				accordion.getPanes().addAll(
						similarPagesContainer,
						dataControllerContainer);
				accordion.setExpandedPane(dataControllerContainer);
				Button save = new Button("Save...");
				// Order of checks: a data structure that fails validation shows the list of errors
				// and stops, then an empty name only moves focus to the name field, and only after
				// both pass does the save dialog open.
				save.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent e) {
						List<FailedValidation> failedValidations = model.getDataStructure().isValid();
						// Rebuilding the tree marks the failing items "(!)" and clears mended ones.
						((ConfigurationTreeController) dataControllerContainer.getContent()).loadModel(model);
						if (!failedValidations.isEmpty()) {
							final StringBuilder sb = new StringBuilder();
							for (final FailedValidation failedValidation : failedValidations) {
								System.out.println(failedValidation);
								sb.append(failedValidation.toString()).append("\n");
							}
							StatusTextManager.fireStatusTextUpdate("Configuration is invalid, resolve issues marked with (!) first.");
							DialogFactory.createMessageDialog("Error", "Your configuration is invalid.\n\n" + sb.toString()).show();
							return;
						}
						if (nameOutlet.getText().isEmpty()) {
							nameOutlet.requestFocus();
							return;
						}
						new SaveDialog().show();
					}
				});
				Button revert = new Button("Revert");
				revert.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent t) {
						// The working model is reset from original, and then loadModel(original)
						// replaces it with a fresh copy and refreshes every control.
						model.copy(original);
						loadModel(original);
					}
				});
				HBox buttons = new HBox(5);
				buttons.getChildren().addAll(revert, save);
				buttons.setMaxWidth(Double.MAX_VALUE);
				buttons.setAlignment(Pos.CENTER_RIGHT);
				BorderPane.setMargin(buttons, new Insets(5));
				VBox topBox = new VBox();
				VBox.setMargin(runnableOutlet, new Insets(5));
				topBox.getChildren().addAll(nameOutlet, runnableOutlet);
				sidebar.setTop(topBox);
				sidebar.setCenter(accordion);
				sidebar.setBottom(buttons);
				// Setting the minimum, preferred and maximum width to the same value keeps the
				// sidebar at a fixed 410 pixels while the browser in the centre takes the rest.
				sidebar.setMaxWidth(410);
				sidebar.setPrefWidth(410);
				sidebar.setMinWidth(410);
				setCenter(browserController);
				setRight(sidebar);
			}
			
			/**
			 * Modal progress window. Its constructor starts the save on a new thread, so the
			 * database work does not block the JavaFX thread. Every UI change from the delegate
			 * goes through Platform.runLater, whichever thread calls it.
			 */
			private class SaveDialog extends Stage {
				private SaveDialog() {
					super();
					initModality(Modality.APPLICATION_MODAL);
					setTitle("Saving configuration...");
					final Label status = new Label("Saving data...");
					status.setAlignment(Pos.CENTER);
					status.setTextAlignment(TextAlignment.CENTER);
					status.setMaxWidth(Double.MAX_VALUE);
					final ProgressIndicator pi = new ProgressIndicator();
					pi.setMaxSize(100, 100);
					pi.setPrefSize(100, 100);
					BorderPane content = new BorderPane();
					BorderPane.setMargin(pi, new Insets(10, 5, 5, 5));
					BorderPane.setAlignment(status, Pos.CENTER);
					content.setCenter(pi);
					content.setTop(status);
					content.setPrefSize(300, 200);
					content.setPadding(new Insets(10));
					content.getStyleClass().add("home");
					Scene s = new Scene(content);
					s.getStylesheets().add("/be/dradenia/telin/tools/admin/css/admintools.css");
					setScene(s);
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// Saves the working copy, not original. On success, finished()
								// copies the saved values back into original, and on failure
								// original keeps its old values.
								ConfigDBProxy.sharedInstance().saveConfiguration(model, new AsynchronousDatabaseDelegate() {
									@Override
									public void finished() {
										// Copying a copy of model into original makes the list
										// entry take the saved values, while later edits stay in
										// model; refreshing the list redraws its name.
										StatusTextManager.fireStatusTextUpdate("Saved configuration " + model.getName());
										Platform.runLater(new Runnable() {
											@Override
											public void run() {
												original.copy(new Configuration(model));
												configurationsOutlet.refresh();
												closeLater();
											}
										});
									}

									@Override
									public void updateMessage(final String message) {
										Platform.runLater(new Runnable() {
											@Override
											public void run() {
												// status is effectively final, which lets the
												// delegate update the dialog label with database
												// progress messages.
												status.setText(message);
											}
										});
									}

									@Override
									public void updateProgress(double progress) {
									}

									@Override
									public void exception(final Exception e) {
										// The failure is logged first and then shown to the user,
										// after which the dialog closes and the unsaved edits
										// remain in the editor.
										Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, e);
										Platform.runLater(new Runnable() {
											@Override
											public void run() {
												DialogFactory.createMessageDialog("Warning", "Could not save configuration:\n" + e.getMessage()).show();
												closeLater();
											}
										});
									}
								});
							} catch(final SQLException ex) {
								// This covers a SQLException thrown by saveConfiguration itself,
								// as opposed to errors reported later through the delegate's
								// exception callback, and it is handled the same way.
								Logger.getLogger(ConfigurationManager.class.getName()).log(Level.SEVERE, null, ex);
								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										DialogFactory.createMessageDialog("Warning", "Could not save configuration:\n" + ex.getMessage()).show();
										closeLater();
									}
								});
							}
						}
					}).start();
				}
				
				private void closeLater() {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							SaveDialog.this.close();
						}
					});
				}
			}
			
			/**
			 * A null configuration only unbinds the previous model and otherwise leaves the editor
			 * unchanged.
			 */
			private void loadModel(Configuration configuration) {
				if(model != null) {
					// Without this unbind, the previous copy's id would keep following the name
					// field after another configuration is loaded.
					model.getDataStructure().id().unbind();
				}
				if(configuration != null) {
					original = configuration;
					model = new Configuration(configuration);
					runnableOutlet.setSelected(model.isRunnable());
					// The text is set before binding because bind immediately copies the field
					// into the id. For example, loading "shop" sets the field to "shop" first, so
					// the id stays "shop" instead of taking the previous name.
					nameOutlet.setText(model.getDataStructure().getId());
					model.getDataStructure().id().bind(nameOutlet.textProperty());
					browserController.getNodeSelection().clear();
					// With no page generators the start page is loaded (browser.startpage, or a
					// fixed one); otherwise the first generator's reference is loaded.
					if (model.getPageGenerators().isEmpty()) {
						browserController.loadUrl(System.getProperty("browser.startpage", "www.google.be"));
					} else {
						browserController.loadUrl(model.getPageGenerators().get(0).getReference());
					}
					similarPagesController.loadModel(model);
					// A new tree controller is built from the working copy for each load. The Save
					// handler reads it back from the container's content, so it always validates
					// the current tree.
					dataControllerContainer.setContent(new ConfigurationTreeController(new ConfigurationTree(model.getDataStructure()), browserController));
				}
			}
			
			private void electFirstResponder() {
				nameOutlet.requestFocus();
			}
		}
	}
}
