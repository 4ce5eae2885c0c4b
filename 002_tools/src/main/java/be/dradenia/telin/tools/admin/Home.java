/*
 * Builds the landing page as a grid of three columns, one for each module: data review, crawler
 * management and asset management. Each column stacks, from top to bottom, a title and
 * description, a detail label, a NavigationItem and an image. The detail label's text is bound to
 * its module's detail property, so it follows whatever the module publishes. Each NavigationItem
 * gets the module it stands for and the RootViewController passed in, which is the object that
 * swaps the visible content when the item is used.
 */
package be.dradenia.telin.tools.admin;

import be.dradenia.telin.tools.admin.modules.assetmanagement.AssetManagementModule;
import be.dradenia.telin.tools.admin.modules.crawlermanagement.CrawlerManagementModule;
import be.dradenia.telin.tools.admin.modules.datareview.DataReviewModule;
import be.dradenia.telin.tools.admin.navigation.NavigationItem;
import be.dradenia.telin.tools.exceptions.InvalidCrawlerTypeException;

import java.sql.SQLException;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class Home extends BorderPane {
	
	/**
	 * Nothing is caught here, so the declared checked exceptions reach the RootViewController
	 * constructor that builds this page.
	 */
	public Home(RootViewController parent) throws SQLException, InvalidCrawlerTypeException {
		
		this.getStyleClass().add("home");
		
		// Build content.
		
		GridPane content           = new GridPane();

		// The percent widths 33, 34 and 33 add up to 100, so the three columns split the full
		// width, with the middle column taking the extra percent.
		ColumnConstraints cc1 = new ColumnConstraints();
		cc1.setPercentWidth(33);
		
		ColumnConstraints cc2 = new ColumnConstraints();
		cc2.setPercentWidth(34);
		
		ColumnConstraints cc3 = new ColumnConstraints();
		cc3.setPercentWidth(33);
		
		content.getColumnConstraints().addAll(cc1, cc2, cc3);
		
		// Navigation elements.
		
		final DataReviewModule        drm = new DataReviewModule();
		// Each module object is used twice: as the target of its NavigationItem and as the source
		// of its detail label's text. Both uses must refer to the same instance.
		final CrawlerManagementModule smm = new CrawlerManagementModule();
		final AssetManagementModule   amm = new AssetManagementModule();
		
		// The parent, the module and the title are passed in together, so parent must already
		// exist.
		NavigationItem dataReviewOutlet       = new NavigationItem(parent, drm, "Data Review");
		NavigationItem crawlerManagementOutlet = new NavigationItem(parent, smm, "Crawler Management");
		NavigationItem assetManagementOutlet   = new NavigationItem(parent, amm, "Asset Management");
		
		dataReviewOutlet.getStyleClass().add("navigationitem");
		crawlerManagementOutlet.getStyleClass().add("navigationitem");
		assetManagementOutlet.getStyleClass().add("navigationitem");
		
		// This aligns content inside each item; the item's own horizontal placement in its grid
		// cell is set further down with GridPane.setHalignment.
		dataReviewOutlet.setAlignment(Pos.TOP_RIGHT);
		crawlerManagementOutlet.setAlignment(Pos.TOP_RIGHT);
		assetManagementOutlet.setAlignment(Pos.TOP_RIGHT);
		
		// Text & Image components.
		
		// .. 1.
		
		Label l11 = new Label("See the results of the data extraction.");
		Label l12 = new Label("The Data Review module collects important information on the data extractions that are continuously being performed. Analyze the extracted data, discover possible relations between sources and identify important data here.");
		
		l11.setWrapText(true);
		l11.setAlignment(Pos.CENTER);
		// With wrapping on and a maximum width of 250, long text breaks into lines no wider than
		// 250. A column a third as wide as a 1500 pixel window is about 495, so the label stays
		// narrower than its column and is centred in it.
		l11.setMaxWidth(250);
		l11.getStyleClass().add("maintitle");
		l12.setWrapText(true);
		l12.setAlignment(Pos.CENTER);
		l12.setMaxWidth(250);
		l12.getStyleClass().add("description");
		
		VBox textContainer1 = new VBox(15);
		// The 120 top padding pushes the title and description down from the top of the grid, and
		// the VBox spacing of 15 separates the two.
		textContainer1.setPadding(new Insets(120,0,0,0));
		textContainer1.setAlignment(Pos.TOP_CENTER);
		textContainer1.getChildren().addAll(l11, l12);
		
		ImageView expImg = new ImageView("be/dradenia/telin/tools/img/export.png");
		
		// .. 2.
		
		Label l21 = new Label("Manage all your crawlers in one location.");
		Label l22 = new Label("The Crawler Management module lets you manage all your crawlers in one place. Configure their scan frequency here.");
		
		l21.setWrapText(true);
		l21.setAlignment(Pos.CENTER);
		l21.setMaxWidth(250);
		l21.getStyleClass().add("maintitle");
		l22.setWrapText(true);
		l22.setAlignment(Pos.CENTER);
		l22.setMaxWidth(250);
		l22.getStyleClass().add("description");
		
		VBox textContainer2 = new VBox(15);
		textContainer2.setPadding(new Insets(120,0,0,0));
		textContainer2.setAlignment(Pos.TOP_CENTER);
		textContainer2.getChildren().addAll(l21, l22);
		
		ImageView convImg = new ImageView("be/dradenia/telin/tools/img/convert.png");
		
		// .. 3.
		
		Label l31 = new Label("Configure the brain of the application.");
		Label l32 = new Label("The Asset Management module gives access to the artificial intelligence of the tool. Import new data and manage your existing assets to modify its behavior here.");
		
		l31.setWrapText(true);
		l31.setAlignment(Pos.CENTER);
		l31.setMaxWidth(250);
		l31.getStyleClass().add("maintitle");
		l32.setWrapText(true);
		l32.setAlignment(Pos.CENTER);
		l32.setMaxWidth(250);
		l32.getStyleClass().add("description");
		
		VBox textContainer3 = new VBox(15);
		textContainer3.setPadding(new Insets(120,0,0,0));
		textContainer3.setAlignment(Pos.TOP_CENTER);
		textContainer3.getChildren().addAll(l31, l32);
		
		ImageView inpImg = new ImageView("be/dradenia/telin/tools/img/input.png");
		
		// Detail elements.
		
		// .. 1.
		
		Label detailText1 = new Label();
		// Once bound, the label's text can't be set directly; any change must come through the
		// module's detail property.
		detailText1.textProperty().bind(drm.detailProperty());
		detailText1.setWrapText(true);
		detailText1.setMaxWidth(250);
		detailText1.setAlignment(Pos.CENTER);
		detailText1.getStyleClass().add("detail");
		
		// .. 2.
		
		Label detailText2 = new Label();
		detailText2.textProperty().bind(smm.detailProperty());
		detailText2.setWrapText(true);
		detailText2.setMaxWidth(250);
		detailText2.setAlignment(Pos.CENTER);
		detailText2.getStyleClass().add("detail");
		
		// .. 3.
		
		Label detailText3 = new Label();
		detailText3.textProperty().bind(amm.detailProperty());
		detailText3.setWrapText(true);
		detailText3.setMaxWidth(250);
		detailText3.setAlignment(Pos.CENTER);
		detailText3.getStyleClass().add("detail");
	
		// Add all components to the grid.
		
		GridPane.setHalignment(expImg, HPos.CENTER);
		GridPane.setHalignment(convImg, HPos.CENTER);
		GridPane.setHalignment(inpImg, HPos.CENTER);
		
		// The column indices run 2, 1, 0 for data review, crawler management and asset management,
		// so data review is on the right and asset management on the left. Rows 0 to 3 hold the
		// text, the detail, the navigation item and the image.
		content.add(textContainer1, 2, 0);
		content.add(detailText1, 2, 1);
		content.add(dataReviewOutlet, 2, 2);
		content.add(expImg, 2, 3);
		
		content.add(textContainer2, 1, 0);
		content.add(detailText2, 1, 1);
		content.add(crawlerManagementOutlet, 1, 2);
		content.add(convImg, 1, 3);
		
		
		content.add(textContainer3, 0, 0);
		content.add(detailText3, 0, 1);
		content.add(assetManagementOutlet, 0, 2);
		content.add(inpImg, 0, 3);
		
		// This gap of 30 goes between each of the four rows.
		content.setVgap(30);
		
		GridPane.setHalignment(dataReviewOutlet, HPos.CENTER);
		GridPane.setHalignment(crawlerManagementOutlet, HPos.CENTER);
		GridPane.setHalignment(assetManagementOutlet, HPos.CENTER);
		
		GridPane.setHalignment(detailText1, HPos.CENTER);
		GridPane.setHalignment(detailText2, HPos.CENTER);
		GridPane.setHalignment(detailText3, HPos.CENTER);
		
		// Place gridpane as center component.
		
		this.setCenter(content);
		
	}
	
}
