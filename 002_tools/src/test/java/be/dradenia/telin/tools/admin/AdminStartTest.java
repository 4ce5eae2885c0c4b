/*
 * Builds the admin root view on the FX thread and checks that it opens on Home with the load
 * status, then fires each of the three navigation items and returns Home each time by clicking the
 * home label in the menu bar.
 */
package be.dradenia.telin.tools.admin;

import be.dradenia.telin.tools.FxNodes;
import be.dradenia.telin.tools.FxToolkit;
import be.dradenia.telin.tools.admin.navigation.NavigationItem;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ToolBar;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Admin's root view builds against the databases: Home, the start-up status, navigation and back Home.
 */
public class AdminStartTest {

    @Test
    public void rootViewShowsHomeAndNavigates() throws Exception {
        RootViewController root = FxToolkit.onFx(() -> {
            RootViewController r = new RootViewController();
            // The stylesheet, CSS pass and layout give the home label a real size, which the width
            // check below relies on.
            new Scene(r, 1500, 800).getStylesheets().add("/be/dradenia/telin/tools/admin/css/admintools.css");
            r.applyCss();
            r.layout();
            return r;
        });
        // Waits for FX events queued while building the view, such as the status update.
        FxToolkit.flush();
        Node home = root.getCenter();
        assertTrue(home instanceof Home);
        Label status = (Label) ((ToolBar) root.getBottom()).getItems().get(0);
        assertEquals("Succesfully loaded admin tools.", FxToolkit.onFx(status::getText));

        List<NavigationItem> items = FxToolkit.onFx(() -> FxNodes.find(home, NavigationItem.class));
        assertEquals(3, items.size());
        for (NavigationItem item : items) {
            FxToolkit.onFx(() -> { item.fire(); return null; });
            assertNotSame(home, root.getCenter());
            assertNotNull(root.getCenter());

            Label homeButton = (Label) ((MenuBar) root.getTop()).getMenus().get(0).getGraphic();
            assertTrue(FxToolkit.onFx(homeButton::getWidth) > 0);
            // The home label is a menu graphic reacting to mouse clicks, so a click event is
            // fired; assertSame requires the same Home instance to come back, not a new one.
            FxToolkit.onFx(() -> { FxNodes.click(homeButton); return null; });
            assertSame(home, root.getCenter());
        }
    }
}
