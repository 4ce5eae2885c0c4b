package be.dradenia.telin.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.NoSuchElementException;
import java.util.Set;

import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper: finds controls in a screen, including the contents of titled panes, tool bars,
 * scroll panes and tabs that have no skin yet, and finds open dialogs by title. Call on the FX thread.
 */
public final class FxNodes {

    private FxNodes() {
    }

    /** The nodes of the given class under root, in tree order. */
    public static <T> List<T> find(Node root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found, Collections.newSetFromMap(new IdentityHashMap<>()));
        return found;
    }

    private static <T> void collect(Node node, Class<T> type, List<T> found, Set<Node> seen) {
        if (node == null || !seen.add(node)) {
            return;
        }
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                collect(child, type, found, seen);
            }
        }
        if (node instanceof TitledPane) {
            collect(((TitledPane) node).getContent(), type, found, seen);
        } else if (node instanceof ScrollPane) {
            collect(((ScrollPane) node).getContent(), type, found, seen);
        } else if (node instanceof ToolBar) {
            for (Node item : ((ToolBar) node).getItems()) {
                collect(item, type, found, seen);
            }
        } else if (node instanceof TabPane) {
            for (Tab tab : ((TabPane) node).getTabs()) {
                collect(tab.getContent(), type, found, seen);
            }
        }
    }

    /** The buttons under root with this text, in tree order. */
    public static List<Button> buttons(Node root, String text) {
        List<Button> found = new ArrayList<>();
        for (Button button : find(root, Button.class)) {
            if (text.equals(button.getText())) {
                found.add(button);
            }
        }
        if (found.isEmpty()) {
            throw new NoSuchElementException("No button " + text);
        }
        return found;
    }

    /** The first button under root with this text. */
    public static Button button(Node root, String text) {
        return buttons(root, text).get(0);
    }

    /** The showing stage with this title, or null. */
    public static Stage window(String title) {
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage && window.isShowing() && title.equals(((Stage) window).getTitle())) {
                return (Stage) window;
            }
        }
        return null;
    }

    /** Clicks a node whose handler listens for mouse clicks rather than actions. */
    public static void click(Node node) {
        fireMouse(node, MouseEvent.MOUSE_CLICKED);
    }

    /** Fires one primary-button mouse event of the type (pressed, released, clicked) on the node. */
    public static void fireMouse(Node node, EventType<MouseEvent> type) {
        node.fireEvent(new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /** The first labeled node (button, label, ...) under root with exactly this text. */
    public static <T extends Labeled> T labeled(Node root, Class<T> type, String text) {
        for (T t : find(root, type)) {
            if (text.equals(t.getText())) {
                return t;
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " \"" + text + "\"");
    }

    /** Closes every window still showing, e.g. dialogs a failed test left open. */
    public static void closeAll() {
        for (Window w : new ArrayList<>(Window.getWindows())) {
            w.hide();
        }
    }

    /** Polls the condition on the FX thread until it holds, failing after the timeout. Call off the FX thread. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!FxToolkit.onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
