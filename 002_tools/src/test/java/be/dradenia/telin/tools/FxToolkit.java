package be.dradenia.telin.tools;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Test helper: starts the JavaFX toolkit once per JVM and runs code on the FX thread.
 */
public final class FxToolkit {

    private static boolean started;

    private FxToolkit() {
    }

    /** Starts the toolkit unless it runs already. */
    public static synchronized void start() {
        if (!started) {
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyRunning) {
                // Started elsewhere in this JVM.
            }
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    /** Runs the callable on the FX thread and returns its result, rethrowing what it throws. */
    public static <T> T onFx(Callable<T> callable) throws Exception {
        start();
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        try {
            return future.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Waits until the events queued on the FX thread so far have run. */
    public static void flush() throws Exception {
        onFx(() -> null);
    }
}
