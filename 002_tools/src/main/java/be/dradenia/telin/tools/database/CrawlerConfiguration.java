/*
 * Holds one crawler's settings as JavaFX properties: a fixed type, the last run time, the
 * frequency and a dynamic scheduling flag. It also builds a form for editing them. The getters and
 * setters read and write the properties directly. The editor built by getEditor copies the values
 * when it is created, and its Save button writes the form values back into the properties before
 * passing them, with the type, to ConfigDBProxy for storage. The object belongs to the
 * crawler_config table name handed to DatabaseObject.
 */
package be.dradenia.telin.tools.database;

import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.utilities.StatusTextManager;
import be.dradenia.telin.tools.utilities.javafx.DialogFactory;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

public class CrawlerConfiguration extends DatabaseObject{
    
    /**
     * Crawler type codes. The type cannot change after construction, and it is the key used both
     * by CrawlerConfigurationManager's map and by the save call.
     */
    public static final int RSS = 1;
    public static final int ORGUNIT = 2;
    public static final int MANUAL = 3;
    public static final int ETL = 4;
    public static final int GEOCODER = 5;
    
    public static final int RUNNING = 1;
    public static final int SCHEDULED = 2;
        
    /**
     * Day-first pattern with 24-hour time, used only for the last-run label in the editor.
     */
    private final DateFormat dateFormat;
    
    private final int type;
    
    /**
     * When was the crawler last run?
     */
    private final ObjectProperty<Calendar> lastRun;
    
    /**
     * Is automatic dynamic scheduling in use?
     */
    private final BooleanProperty dynamicProperty;
    
    /**
     * Frequency of the crawl.
     */
    private final IntegerProperty freq;

    /**
     * lastRun may be null, which the editor shows as never scanned.
     */
    public CrawlerConfiguration(int type, int freq, Calendar lastRun, boolean dynamic, long id) {
        super("crawler_config");
        this.type = type;
        this.lastRun = new SimpleObjectProperty(lastRun);
        this.freq = new SimpleIntegerProperty(freq);
        dynamicProperty = new SimpleBooleanProperty(dynamic);
        
        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    }

    public boolean isDynamic() {
        return dynamicProperty.getValue();
    }

    public void setDynamic(boolean dynamic) {
        this.dynamicProperty.setValue(dynamic);
    }

    public int getType() {
        return type;
    }

    public Calendar getLastRun() {
        return lastRun.getValue();
    }        

    public int getFreq(){
        return freq.getValue();
    }

    /**
     * Sets the same value getFreq returns; the editor labels this value as minutes.
     */
    public void setFreq_hour(int freq) {
        this.freq.setValue(freq);
    }
    
    /**
     * Each call builds a new editor. The editor reads the current property values once, so later
     * changes to the properties do not refresh a form that is already open.
     */
    public BorderPane getEditor(){
        return new CrawlerConfigurationEditor();
    }
    
    /**
     * As an inner class, the editor reads and writes the enclosing configuration's properties
     * directly.
     */
    private class CrawlerConfigurationEditor extends BorderPane{
        
        private CrawlerConfigurationEditor(){
            BorderPane contents = new BorderPane();
            contents.setMaxWidth(Double.MAX_VALUE);
            contents.setMaxHeight(Double.MAX_VALUE);
            
            Label l1 = new Label("Last scan:");
            l1.setMaxWidth(Double.MAX_VALUE);
            l1.setAlignment(Pos.BASELINE_RIGHT);
            l1.setTextAlignment(TextAlignment.RIGHT);
            // A null last run shows a fixed message instead of being formatted.
            Label lastRunOutlet = new Label(lastRun.getValue()==null ? "Not scanned yet." : "Last scan at "+dateFormat.format(lastRun.getValue().getTime()));
            Label l2 = new Label("Scanning frequency:");
            l2.setMaxWidth(Double.MAX_VALUE);
            l2.setAlignment(Pos.BASELINE_RIGHT);
            l2.setTextAlignment(TextAlignment.RIGHT);
            // The frequency is edited as free text and is parsed only when Save is pressed.
            final TextField freqOutlet = new TextField(""+freq.getValue());
            
            final CheckBox dynamicOutlet = new CheckBox("Automatic dynamic scheduling");
            dynamicOutlet.setSelected(dynamicProperty.getValue());
            
            HBox frequencyContainer = new HBox(5);
            frequencyContainer.setAlignment(Pos.BASELINE_LEFT);
            frequencyContainer.getChildren().add(new Label("Scan every"));
            frequencyContainer.getChildren().add(freqOutlet);
            frequencyContainer.getChildren().add(new Label("minutes."));
            
            VBox content = new VBox(5);
            content.setPadding(new Insets(5));
            content.getChildren().add(lastRunOutlet);
            content.getChildren().add(new Separator(Orientation.HORIZONTAL));
            content.getChildren().add(dynamicOutlet);
            content.getChildren().add(frequencyContainer);
            content.getChildren().add(new Separator(Orientation.HORIZONTAL));
            
            Button save = new Button("Save");
            save.setOnAction(new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent t) {
                    // The properties are set before the database write, so after a SQLException
                    // the object keeps the form values even though nothing was stored. After a
                    // NumberFormatException the dynamic flag has already changed but the frequency
                    // has not.
                    try {
                        dynamicProperty.setValue(dynamicOutlet.isSelected());
                        freq.setValue(Integer.parseInt(freqOutlet.getText()));
                        // lastRun is passed through unchanged, so saving never alters the recorded
                        // run time.
                        ConfigDBProxy.sharedInstance().updateCrawlerConfiguration(type, lastRun.getValue(), freq.getValue(), dynamicProperty.getValue());
                        StatusTextManager.fireStatusTextUpdate("Saved crawler configuration settings.");
                    } catch (NumberFormatException | SQLException e) {
                        // Parse errors and database errors both end in the same message dialog,
                        // with the exception text appended.
                        DialogFactory.createMessageDialog("Error", "The database encountered an error:\n"+e.getMessage()).show();
                    }
                }
            });
            
            BorderPane.setMargin(save, new Insets(5));
            BorderPane.setAlignment(save, Pos.CENTER_RIGHT);
            BorderPane.setAlignment(content, Pos.CENTER);
            contents.setCenter(content);
            contents.setBottom(save);
            
            // The titled pane cannot be collapsed and stretches to fill whatever space the parent
            // offers.
            TitledPane titled = new TitledPane("Crawler configuration", contents);
            titled.setCollapsible(false);
            titled.setMaxWidth(Double.MAX_VALUE);
            titled.setMaxHeight(Double.MAX_VALUE);
            
            setCenter(titled);
        }
    }
    
}
