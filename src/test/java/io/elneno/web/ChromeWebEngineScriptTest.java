/*
 * Integration tests of ChromeWebEngine against a live browser view. Each test shows a 300x200 view
 * through Fx, loads a page and waits for it, then runs scripts or sets listeners and checks what
 * comes back. They cover executeScript, evaluateScript with typed results, the window.javaQuery
 * round trip with success, failure and cancel, console levels and lines, full-screen and popup
 * events, user style sheets, and zoom and size as the page sees them. Listeners are set inside
 * Fx.run, and results are read back through the page title or Fx.evaluate.
 */
package io.elneno.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.elneno.web.event.display.ConsoleEvent;
import io.elneno.web.event.display.ConsoleEventAdapter;
import io.elneno.web.event.display.FullScreenEvent;
import io.elneno.web.event.display.FullScreenEventAdapter;
import io.elneno.web.event.js.JavaQueryCanceledEvent;
import io.elneno.web.event.js.JavaQueryCanceledEventAdapter;
import io.elneno.web.event.js.JavaQueryEvent;
import io.elneno.web.event.js.JavaQueryEventAdapter;
import io.elneno.web.event.js.JsReturnValueListener;
import io.elneno.web.event.lifespan.PopupEvent;
import io.elneno.web.event.lifespan.PopupEventAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChromeWebEngineScriptTest {

    /**
     * ask starts a query through window.javaQuery and returns what that call returns, which the
     * cancel test uses as the query id. Success writes ok: plus the response into the title,
     * failure writes fail: plus the code, so the test can read each answer from the title.
     */
    private static final String QUERY_PAGE = "<title>queries</title><script>\n"
            + "function ask(request) {\n"
            + "  return window.javaQuery({request: request,\n"
            + "    onSuccess: function (response) { document.title = 'ok:' + response; },\n"
            + "    onFailure: function (code, message) { document.title = 'fail:' + code; }});\n"
            + "}\n"
            + "</script>";

    /** Read back from the page's JSON by Gson. */
    public static class Point {
        public int x;
        public String name;
    }

    @BeforeAll
    static void start() throws Exception {
        Fx.start();
    }

    @Test
    void executeScriptSetsTheTitle() throws Exception {
        ChromeWebView view = page("<title>before</title>");
        // executeScript returns no value, so the result is observed only through the title
        // changing.
        Fx.run(() -> view.getEngine().executeScript("document.title = 'after ' + document.title;"));
        // Polls because the title reaches the engine's property asynchronously; the expected text
        // is the prefix joined to the old title.
        Fx.waitUntil("the new title", () -> "after before".equals(view.getEngine().titleProperty().get()));
    }

    @Test
    void evaluateScriptConvertsTheValue() throws Exception {
        ChromeWebView view = page("<title>a \"title\"</title>");
        CompletableFuture<Integer> integer = new CompletableFuture<>();
        CompletableFuture<Double> decimal = new CompletableFuture<>();
        CompletableFuture<String> string = new CompletableFuture<>();
        CompletableFuture<Point> point = new CompletableFuture<>();
        // Each result has its own future, so a value converted to the wrong type or never
        // delivered fails with a timeout on its own get.
        CompletableFuture<String> undefined = new CompletableFuture<>();
        Fx.run(() -> {
            // Evaluating undefined is expected to deliver null to the listener rather than a
            // string.
            view.getEngine().evaluateScript("undefined", new JsReturnValueListener<String>() {
                @Override
                public void onReturnValue(String value) {
                    undefined.complete(value);
                }
            });
            // The listener's type argument decides the conversion: 6 * 7 arrives as the Integer
            // 42.
            view.getEngine().evaluateScript("6 * 7", new JsReturnValueListener<Integer>() {
                @Override
                public void onReturnValue(Integer value) {
                    integer.complete(value);
                }
            });
            // 1 / 4 arrives as the Double 0.25, not truncated to an integer.
            view.getEngine().evaluateScript("1 / 4", new JsReturnValueListener<Double>() {
                @Override
                public void onReturnValue(Double value) {
                    decimal.complete(value);
                }
            });
            // The title contains quote characters, so the string must come back unescaped as a
            // "title".
            view.getEngine().evaluateScript("document.title", new JsReturnValueListener<String>() {
                @Override
                public void onReturnValue(String value) {
                    string.complete(value);
                }
            });
            // An object result is read into Point, the class above, from the page's JSON; the
            // comma inside name checks that the value is not split on commas.
            view.getEngine().evaluateScript("({x: 3, name: \"p, q\"})", new JsReturnValueListener<Point>() {
                @Override
                public void onReturnValue(Point value) {
                    point.complete(value);
                }
            });
        });
        assertEquals(42, integer.get(10, TimeUnit.SECONDS));
        assertEquals(0.25, decimal.get(10, TimeUnit.SECONDS));
        assertEquals("a \"title\"", string.get(10, TimeUnit.SECONDS));
        Point value = point.get(10, TimeUnit.SECONDS);
        assertEquals(3, value.x);
        assertEquals("p, q", value.name);
        assertNull(undefined.get(10, TimeUnit.SECONDS));
    }

    @Test
    void javaQueriesAreAnsweredFailedAndCanceled() throws Exception {
        ChromeWebView view = page(QUERY_PAGE);
        ChromeWebEngine engine = view.getEngine();
        List<Long> canceled = new ArrayList<>();
        Fx.run(() -> {
            // Only greet and refuse are answered; wait is consumed with no answer, and any other
            // method is left unconsumed.
            engine.setJavaQueryListener(new JavaQueryEventAdapter() {
                @Override
                public void handle(JavaQueryEvent event) {
                    if (event.getRequestMethod().equals("greet")) {
                        event.consume();
                        // getRequestParams keeps everything after params=, so for params=a,b the
                        // response is hello a,b.
                        engine.javaQuerySuccess(event.getQueryId(), "hello " + event.getRequestParams());
                    } else if (event.getRequestMethod().equals("refuse")) {
                        event.consume();
                        engine.javaQueryFailure(event.getQueryId(), 7, "refused");
                    } else if (event.getRequestMethod().equals("wait")) {
                        event.consume();
                    }
                }
            });
            engine.setJavaQueryCanceledListener(new JavaQueryCanceledEventAdapter() {
                @Override
                public void handle(JavaQueryCanceledEvent event) {
                    canceled.add(event.getQueryId());
                }
            });
        });
        // titleAfter runs the script and returns the first new title; each query here sets a title
        // different from the one before it.
        assertEquals("ok:hello a,b", titleAfter(view, "ask('method=greet,params=a,b')"));
        assertEquals("fail:7", titleAfter(view, "ask('method=refuse,params=')"));
        // Nothing consumes an unknown method, and the page receives failure code -1.
        assertEquals("fail:-1", titleAfter(view, "ask('method=unknown,params=')"));

        // The first wait query's id goes into the title; the second wait query is canceled at once
        // through window.javaQueryCancel with the id ask returned.
        Fx.run(() -> engine.executeScript("document.title = 'canceled:' + ask('method=wait,params='); "
                + "window.javaQueryCancel(ask('method=wait,params='));"));
        Fx.waitUntil("the cancel", () -> !canceled.isEmpty());
        // Recovers the first query's id from the title by stripping the canceled: prefix.
        long first = Long.parseLong(engine.getTitle().substring("canceled:".length()));
        // Only the explicitly canceled query is reported so far, and its id is one more than the
        // first's.
        assertEquals(List.of(first + 1), canceled);
        Fx.load(view, "elneno://blank");
        // Loading another page reports the first query, which was left open, as canceled too,
        // after the second.
        assertEquals(List.of(first + 1, first), canceled, "the query left open is canceled with its page");
    }

    @Test
    void consoleMessagesCarryLevelAndLine() throws Exception {
        List<String> messages = new ArrayList<>();
        ChromeWebView view = Fx.show(300, 200);
        Fx.run(() -> view.getEngine().setConsoleListener(new ConsoleEventAdapter() {
            @Override
            public void handle(ConsoleEvent event) {
                messages.add(event.getLevel() + ":" + event.getLine() + ":" + event.getMessage());
            }
        }));
        Fx.navigate(view, engine -> engine.loadContent("<title>console</title>\n<script>\nconsole.log('a', 1);\n"
                + "console.warn('b');\n\nconsole.error('c'); noSuchFunction();\nconsole.debug('after');\n</script>"));
        // Each entry is level, line and message; the two arguments of console.log arrive joined by
        // a space.
        assertEquals("2:3:a 1", messages.get(0));
        assertEquals("3:4:b", messages.get(1));
        assertEquals("4:6:c", messages.get(2));
        assertTrue(messages.get(3).startsWith("4:6:Uncaught ReferenceError"), messages.get(3));
        // console.debug is never reached because the uncaught error ends the script first.
        assertEquals(4, messages.size(), "an error stops the rest of its script");
    }

    @Test
    void fullScreenOnAndOff() throws Exception {
        ChromeWebView view = page("<title>full</title>");
        List<Boolean> modes = new ArrayList<>();
        Fx.run(() -> view.getEngine().setFullScreenListener(new FullScreenEventAdapter() {
            @Override
            public void handle(FullScreenEvent event) {
                modes.add(event.isFullScreen());
            }
        }));
        // Both calls run in one script, yet each change must produce its own event, in order.
        Fx.run(() -> view.getEngine().executeScript("document.documentElement.requestFullscreen(); document.exitFullscreen();"));
        Fx.waitUntil("both changes", () -> modes.size() == 2);
        assertEquals(List.of(true, false), modes);
    }

    @Test
    void windowOpenGoesToThePopupListener() throws Exception {
        ChromeWebView view = Fx.show(300, 200);
        Fx.load(view, "platform:/plugin/bundle/web/page.html");
        List<String> popups = new ArrayList<>();
        Fx.run(() -> view.getEngine().setPopupListener(new PopupEventAdapter() {
            @Override
            public void handle(PopupEvent event) {
                popups.add(event.getWindowOpenDisposition() + " " + event.getUrl());
                if (event.getUrl().endsWith("kept.html")) {
                    // Consuming the kept.html popup is what keeps the view on its page, as the
                    // title assertion checks.
                    event.consume();
                }
            }
        }));
        Fx.run(() -> view.getEngine().executeScript("window.open('kept.html');"));
        Fx.waitUntil("the popup", () -> !popups.isEmpty());
        // The listener sees disposition 5 and the url resolved against the page.
        assertEquals("5 http://platform/plugin/bundle/web/kept.html", popups.get(0));
        assertEquals("Test page", view.getEngine().getTitle());

        // This popup is not consumed, and the view itself navigates to the url, which Fx.navigate
        // waits for.
        Fx.navigate(view, engine -> engine.executeScript("window.open('elneno://blank');"));
        assertEquals("elneno://blank", view.getEngine().getLocation());
    }

    @Test
    void userStyleSheetIsAppendedToTheHead() throws Exception {
        ChromeWebView view = page("<title>css</title>");
        // A data url is kept as given, while the classpath file url is expected to be inlined as a
        // base64 data url.
        String dataUrl = "data:text/css;base64,Ym9keSB7fQ==";
        String fileUrl = getClass().getResource("/web/style.css").toString();
        Fx.run(() -> {
            view.getEngine().setUserStyleSheetLocation(dataUrl);
            view.getEngine().setUserStyleSheetLocation(fileUrl);
        });
        // Builds the expected inlined form: the file's text encoded as UTF-8, then base64, behind
        // a data:text/css;charset=utf-8;base64, prefix.
        String inlined = "data:text/css;charset=utf-8;base64,"
                + Base64.getEncoder().encodeToString("body { color: red; }\n".getBytes(StandardCharsets.UTF_8));
        // Both sheets end up in head in the order they were set, joined by a space, the data url
        // first.
        assertEquals(dataUrl + " " + inlined, Fx.evaluate(view,
                "document.getElementsByTagName(\"head\")[0].childNodes.map(function (n) { return n.href; }).join(\" \")"));
    }

    @Test
    void zoomAndSizeAreSeenByThePage() throws Exception {
        ChromeWebView view = page("<title>zoom</title>");
        // The zoom is set before the next load, and the new page must report it as
        // window.devicePixelRatio, compared to within 1e-9.
        Fx.run(() -> view.setZoom(1.44));
        Fx.navigate(view, engine -> engine.loadContent("<title>next</title>"));
        assertEquals(1.44, Double.parseDouble(Fx.evaluate(view, "String(window.devicePixelRatio)")), 1e-9);

        // Zoom goes back to 1 so that CSS pixels equal view pixels for the width check.
        Fx.run(() -> view.setZoom(1));
        Fx.run(() -> view.getScene().getWindow().setWidth(500));
        // Waits for the layout to give the view a width other than its first 300.
        Fx.waitUntil("the new size", () -> view.getWidth() != 300);
        // The page's innerWidth must match the new view width, truncated to an int.
        assertEquals(String.valueOf((int) view.getWidth()), Fx.evaluate(view, "String(window.innerWidth)"));
    }

    /**
     * Shows a fresh 300x200 view and waits until the given html has loaded in it.
     */
    private static ChromeWebView page(String html) throws Exception {
        ChromeWebView view = Fx.show(300, 200);
        Fx.navigate(view, engine -> engine.loadContent(html));
        return view;
    }

    /** The title that the answer to a query sets; each answer here sets another. */
    private static String titleAfter(ChromeWebView view, String script) throws Exception {
        // Captures the title before the script so the wait below can detect the answer by a
        // change.
        String before = view.getEngine().getTitle();
        Fx.run(() -> view.getEngine().executeScript(script));
        Fx.waitUntil("an answer to " + script, () -> !view.getEngine().getTitle().equals(before));
        return view.getEngine().getTitle();
    }
}
