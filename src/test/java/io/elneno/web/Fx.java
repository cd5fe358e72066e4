package io.elneno.web;

import static org.junit.jupiter.api.Assertions.fail;

import io.elneno.web.event.js.JsReturnValueListener;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;

/**
 * Test helper: starts JavaFX and ChromeCore once per JVM, as a program does, and runs code on
 * the JavaFX thread.
 */
final class Fx {

    private static boolean started;

    private Fx() {
    }

    static synchronized void start() throws Exception {
        if (!started) {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.startup(latch::countDown);
            latch.await();
            Platform.setImplicitExit(false);
            ChromeCore.init();
            started = true;
        }
    }

    static <T> T call(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    static void run(Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A ChromeWebView of the given size in a window of its own, as a program shows one. */
    static ChromeWebView show(double width, double height) throws Exception {
        return call(() -> {
            ChromeWebView view = new ChromeWebView();
            Stage stage = new Stage();
            stage.setScene(new Scene(view, width, height));
            stage.show();
            return view;
        });
    }

    static Worker.State load(ChromeWebView view, String url) throws Exception {
        return navigate(view, engine -> engine.load(url));
    }

    /**
     * Starts a navigation on the JavaFX thread and waits for the load state that follows RUNNING.
     */
    static Worker.State navigate(ChromeWebView view, Consumer<ChromeWebEngine> navigation) throws Exception {
        CompletableFuture<Worker.State> end = new CompletableFuture<>();
        ChangeListener<Worker.State> listener = (observable, oldState, state) -> {
            if (state != Worker.State.RUNNING) {
                end.complete(state);
            }
        };
        ReadOnlyObjectProperty<Worker.State> state = view.getEngine().getLoadWorker().stateProperty();
        run(() -> {
            state.addListener(listener);
            navigation.accept(view.getEngine());
        });
        try {
            return end.get(10, TimeUnit.SECONDS);
        } finally {
            run(() -> state.removeListener(listener));
        }
    }

    /** The view's canvas as a person sees it, read back as ARGB pixels. */
    static int pixel(ChromeWebView view, int x, int y) throws Exception {
        return call(() -> {
            WritableImage image = view.viewCanvas.snapshot(null, null);
            return image.getPixelReader().getArgb(x, y);
        });
    }

    /** The value of a script in the page, as evaluateScript gives it to a String listener. */
    static String evaluate(ChromeWebView view, String script) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        run(() -> view.getEngine().evaluateScript(script, new JsReturnValueListener<String>() {
            @Override
            public void onReturnValue(String value) {
                result.complete(value);
            }
        }));
        return result.get(10, TimeUnit.SECONDS);
    }

    /** Whether the canvas shows a dark pixel in the rectangle from (x0, y0) to (x1, y1). */
    static boolean hasDarkPixel(ChromeWebView view, int x0, int y0, int x1, int y1) throws Exception {
        return call(() -> {
            var reader = view.viewCanvas.snapshot(null, null).getPixelReader();
            for (int x = x0; x < x1; x++) {
                for (int y = y0; y < y1; y++) {
                    if ((reader.getArgb(x, y) & 0xff) < 0x80) {
                        return true;
                    }
                }
            }
            return false;
        });
    }
}
