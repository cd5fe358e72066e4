/*
 * Runs ChromeWebView in real JavaFX windows and checks loading, history, cancelled and failed
 * loads, downloads, consumed browser events, disposal and painting. The start method runs Fx.start
 * before any test, bringing up JavaFX and ChromeCore once for the JVM. Each test then builds its
 * own view with Fx.show and drives it through Fx.load or Fx.navigate, which block until the load
 * worker reaches the first state after RUNNING. Results are read back from the engine, from the
 * pixels of the view's canvas, and, by reflection, from the listener collections of ChromeCore's
 * handlers.
 */
package io.elneno.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.elneno.stub.StubCef;
import io.elneno.web.event.BaseEventAdapter;
import io.elneno.web.event.downlaad.DownloadEvent;
import io.elneno.web.event.downlaad.DownloadEventAdapter;
import io.elneno.web.event.request.BrowserEvent;
import io.elneno.web.event.request.BrowserEventAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javafx.concurrent.Worker.State;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChromeWebViewLoadTest {

    /**
     * Opaque white in ARGB, with alpha and all three colour channels at 0xff, as the pixel readers
     * of Fx return it.
     */
    private static final int WHITE = 0xffffffff;

    @BeforeAll
    static void start() throws Exception {
        // Fx.start returns at once if the JVM has already started JavaFX and ChromeCore, so other
        // test classes can call it as well.
        Fx.start();
    }

    @Test
    void startExtractsTheBinariesAndLoadsAPage() throws Exception {
        // Fx.start has already run in start, so these five files are expected in this folder,
        // relative to the working directory, before any view exists.
        File binaries = new File("bin/elneno-76.0.0/win64");
        for (String name : new String[]{"chrome_elf.dll", "libcef.dll", "elneno.dll", "elneno-sub.exe", "binary.mark"}) {
            assertTrue(new File(binaries, name).isFile(), name);
        }
        // The command lines gathered in StubCef's setting must not include the switch that turns
        // off same-origin checks.
        assertFalse(StubCef.setting().getCommandLines().containsKey("disable-web-security"), "same-origin policy stays on");
        ChromeWebView view = Fx.show(300, 200);
        assertEquals(State.SUCCEEDED, Fx.load(view, "elneno://blank"));
    }

    @Test
    void showsAPage() throws Exception {
        ChromeWebView view = Fx.show(400, 300);
        // The listener is added on the JavaFX thread, so it records every state change of the next
        // load, including RUNNING.
        List<State> states = new ArrayList<>();
        Fx.run(() -> view.getEngine().getLoadWorker().stateProperty().addListener((o, old, state) -> states.add(state)));

        assertEquals(State.SUCCEEDED, Fx.load(view, "platform:/plugin/bundle/web/page.html"));

        // Exactly two changes are expected: a load goes straight from RUNNING to SUCCEEDED, with
        // no other or repeated states.
        assertEquals(List.of(State.RUNNING, State.SUCCEEDED), states);
        assertEquals("http://platform/plugin/bundle/web/page.html", view.getEngine().getLocation());
        assertEquals("Test page", view.getEngine().getTitle());
        // (390, 290) lies inside the 400 by 300 view near its bottom-right corner, where the page
        // shows only its white background.
        assertEquals(WHITE, Fx.pixel(view, 390, 290));
        // hasDarkPixel looks at the lowest byte of each ARGB value, the blue channel, so any pixel
        // below 0x80 there in the top 200 by 24 area counts as drawn text.
        assertTrue(Fx.hasDarkPixel(view, 0, 0, 200, 24), "the first line is drawn");
    }

    @Test
    void loadContentKeepsNonAsciiText() throws Exception {
        ChromeWebView view = Fx.show(300, 200);
        // Both the umlauts and the CJK characters must come back unchanged in the title after
        // loadContent.
        Fx.navigate(view, engine -> engine.loadContent("<title>Grüße 你好</title><p>x</p>"));
        assertEquals("Grüße 你好", view.getEngine().getTitle());
    }

    @Test
    void loadsJarAndPlatformUrlsAndTheirMissingEntries(@TempDir Path dir) throws Exception {
        File jar = dir.resolve("pages.jar").toFile();
        // Closing the stream in try-with-resources completes the jar before the view reads from
        // it.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("web/in-jar.html"));
            out.write("<title>In a jar</title>".getBytes(StandardCharsets.UTF_8));
        }
        // The url ends in "!/web/", so appending a file name gives the path of an entry inside the
        // jar.
        String jarUrl = "jar:" + jar.toURI() + "!/web/";
        ChromeWebView view = Fx.show(300, 200);

        Fx.load(view, jarUrl + "in-jar.html");
        assertEquals("In a jar", view.getEngine().getTitle());
        // The states of these loads are not checked; a missing entry is only expected to give a
        // page titled Error 404.
        Fx.load(view, jarUrl + "missing.html");
        assertEquals("Error 404", view.getEngine().getTitle());
        Fx.load(view, "platform:/plugin/bundle/web/missing.html");
        assertEquals("Error 404", view.getEngine().getTitle());
        Fx.load(view, "elneno://blank");
        // The blank page carries no title of its own, so its url is expected as the title.
        assertEquals("elneno://blank", view.getEngine().getTitle());
    }

    @Test
    void goesBackForwardAndReloads() throws Exception {
        ChromeWebView view = Fx.show(300, 200);
        ChromeWebEngine engine = view.getEngine();
        Fx.navigate(view, e -> e.loadContent("<title>one</title>"));
        // canGoBack and canGoForward are fields, read from the test thread only after navigate has
        // waited for the load to end.
        assertFalse(engine.canGoBack);
        Fx.load(view, "platform:/plugin/bundle/web/page.html");
        assertTrue(engine.canGoBack);
        assertFalse(engine.canGoForward);

        Fx.navigate(view, ChromeWebEngine::goBack);
        assertEquals("one", engine.getTitle());
        assertFalse(engine.canGoBack);
        assertTrue(engine.canGoForward);

        Fx.navigate(view, ChromeWebEngine::goForward);
        assertEquals("Test page", engine.getTitle());
        assertTrue(engine.canGoBack);
        assertFalse(engine.canGoForward);

        // A reload also ends in SUCCEEDED and keeps the history position, so going back stays
        // possible.
        assertEquals(State.SUCCEEDED, Fx.navigate(view, ChromeWebEngine::reload));
        assertEquals("Test page", engine.getTitle());
        assertTrue(engine.canGoBack);
    }

    @Test
    void cancelledAndUnreadableLoads() throws Exception {
        ChromeWebView view = Fx.show(300, 200);
        // Cancelling in the same JavaFX task as the load stops the navigation before its content
        // arrives, and CANCELLED is the first state after RUNNING that navigate sees.
        assertEquals(State.CANCELLED, Fx.navigate(view, engine -> {
            engine.load("elneno://blank");
            engine.getLoadWorker().cancel();
        }));
        // A file url that names no existing file ends in FAILED, and the engine no longer counts
        // as loading afterwards.
        assertEquals(State.FAILED, Fx.load(view, "file:/no/such/page.html"));
        assertFalse(view.getEngine().isLoading);
    }

    @Test
    void downloadReachesTheDownloadListenerAndKeepsThePage() throws Exception {
        ChromeWebView view = Fx.show(300, 200);
        Fx.load(view, "elneno://blank");
        List<String> downloads = new ArrayList<>();
        Fx.run(() -> view.getEngine().setDownloadListener(new DownloadEventAdapter() {
            @Override
            public void handle(DownloadEvent event) {
                downloads.add(event.getSuggestedName() + " " + event.getUrl());
            }
        }));
        // report.zip does not end in .html or .htm, so this load becomes a download; the query
        // stays in the event's url but not in the suggested name.
        Fx.run(() -> view.getEngine().load("http://example.invalid/files/report.zip?x=1"));
        Fx.waitUntil("the download", () -> !downloads.isEmpty());
        assertEquals(List.of("report.zip http://example.invalid/files/report.zip?x=1"), downloads);
        // A download does not navigate, so the earlier page stays loaded.
        assertEquals("elneno://blank", view.getEngine().getLocation());
    }

    @Test
    void consumedBrowserEventKeepsThePage() throws Exception {
        ChromeWebView view = Fx.show(300, 200);
        Fx.load(view, "elneno://blank");
        List<String> urls = new ArrayList<>();
        Fx.run(() -> view.getEngine().setBrowserListener(new BrowserEventAdapter() {
            @Override
            public void handle(BrowserEvent event) {
                urls.add(event.getUrl());
                // Consuming the event cancels the navigation, so neither the load nor the reload
                // replaces the blank page.
                event.consume();
            }
        }));
        Fx.run(() -> view.getEngine().load("platform:/plugin/bundle/web/page.html"));
        Fx.waitUntil("the browser event", () -> !urls.isEmpty());
        Fx.run(() -> view.getEngine().reload());
        // A reload also passes through the browser listener, which gives the second recorded url.
        Fx.waitUntil("the reload's browser event", () -> urls.size() == 2);
        assertEquals("elneno://blank", view.getEngine().getLocation());
        assertEquals("elneno://blank", view.getEngine().getTitle());
    }

    @Test
    void disposeLeavesNoListenerOfTheViewInTheHandlers() throws Exception {
        ChromeWebView view = Fx.show(300, 200);
        Fx.run(() -> {
            view.getEngine().setDownloadListener(new DownloadEventAdapter());
            view.getEngine().setBrowserListener(new BrowserEventAdapter());
        });
        // While the view lives, more than ten listeners tagged with its browser id are spread over
        // the handlers; after dispose none may remain.
        assertTrue(listenersOf(view.browserId) > 10);
        Fx.run(view::dispose);
        assertEquals(0, listenersOf(view.browserId));
    }

    @Test
    void viewLargerThanTheScreenPaints() throws Exception {
        Rectangle2D screen = Fx.call(() -> Screen.getPrimary().getBounds());
        // Each side is 100 pixels larger than the primary screen, so the view cannot fit on it.
        int width = (int) screen.getWidth() + 100;
        int height = (int) screen.getHeight() + 100;
        ChromeWebView view = Fx.show(width, height);
        Fx.load(view, "elneno://blank");
        // The canvas takes on the view's size only after some time, so the test waits for that
        // first, then for a white bottom-right pixel that shows the whole view was painted.
        Fx.waitUntil("the canvas at the view's size", () -> view.viewCanvas.getWidth() == width);
        Fx.waitUntil("a paint of the whole view",
            () -> view.viewCanvas.snapshot(null, null).getPixelReader().getArgb(width - 1, height - 1) == WHITE);
    }

    /** The listeners tagged with the browser id in all of ChromeCore's handlers. */
    private static int listenersOf(long browserId) throws Exception {
        // All eight handlers that ChromeCore gives out are searched.
        Object[] handlers = {ChromeCore.getContextMenuHandler(), ChromeCore.getDisplayHandler(), ChromeCore.getDownloadHandler(),
            ChromeCore.getLifeSpanHandler(), ChromeCore.getLoadHandler(), ChromeCore.getMessageRouterHandler(),
            ChromeCore.getRenderHandler(), ChromeCore.getRequestHandler()};
        int count = 0;
        for (Object handler : handlers) {
            // Every declared field whose type is a Collection is taken as a list of listeners, and
            // each element is expected to be a BaseEventAdapter.
            for (Field field : handler.getClass().getDeclaredFields()) {
                if (Collection.class.isAssignableFrom(field.getType())) {
                    // setAccessible lets the fields be read even when they are not public.
                    field.setAccessible(true);
                    for (Object listener : (Collection<?>) field.get(handler)) {
                        if (((BaseEventAdapter) listener).getBrowserId() == browserId) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }
}
