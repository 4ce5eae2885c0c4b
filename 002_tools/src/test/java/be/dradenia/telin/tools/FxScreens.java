package be.dradenia.telin.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper for acting on screens: finds nodes and open stages, clicks, and waits for a condition.
 * Call the finders and click on the FX thread.
 */
public final class FxScreens {

    private FxScreens() {
    }

    /** Every node of the given type under root, root included, in tree order. */
    public static <T> List<T> all(Node root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T> void collect(Node node, Class<T> type, List<T> into) {
        if (type.isInstance(node)) {
            into.add(type.cast(node));
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                collect(child, type, into);
            }
        }
    }

    /** The first labeled node (button, label, ...) under root with exactly this text. */
    public static <T extends Labeled> T labeled(Node root, Class<T> type, String text) {
        for (T t : all(root, type)) {
            if (text.equals(t.getText())) {
                return t;
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " \"" + text + "\"");
    }

    /** The showing stage with this title, or null. */
    public static Stage stage(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())) {
                return (Stage) w;
            }
        }
        return null;
    }

    /** Closes every window still showing, e.g. dialogs a failed test left open. Call on the FX thread. */
    public static void closeAll() {
        for (Window w : new ArrayList<>(Window.getWindows())) {
            w.hide();
        }
    }

    /** A primary-button mouse click on the node, the way the dialogs' buttons listen. */
    public static void click(Node node) {
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /** Polls the condition on the FX thread until it holds, failing after the timeout. */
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
