package io.elneno.stub;

import static io.elneno.stub.StubCef.displayHandler;
import static io.elneno.stub.StubCef.messageRouterHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for Chromium's JavaScript engine: one page's scope in Rhino, with the little of a
 * browser that prelude.js gives it. Its public methods are what prelude.js calls as "stub".
 */
public final class StubScript {

    private static final String PRELUDE_NAME = "prelude.js";
    private static final String PRELUDE;
    private static final int LEVEL_ERROR = 4;

    /** Open javaQuery calls by query id, over all browsers; answered or canceled once. */
    private static final Map<Long, Query> queries = new LinkedHashMap<>();
    private static long lastQueryId;

    private record Query(StubScript script, Scriptable callbacks) {
    }

    static {
        try (InputStream in = StubScript.class.getResourceAsStream(PRELUDE_NAME)) {
            PRELUDE = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final StubBrowser browser;
    private final Scriptable scope;

    StubScript(StubBrowser browser) {
        this.browser = browser;
        Context context = enter();
        try {
            scope = context.initStandardObjects();
            ScriptableObject.putProperty(scope, "stub", Context.javaToJS(this, scope));
            context.evaluateString(scope, PRELUDE, PRELUDE_NAME, 1, null);
        } finally {
            Context.exit();
        }
    }

    /** Runs the page's script elements in order, a src read as the page is. */
    void runPageScripts() {
        for (StubPage.Script script : browser.page.scripts) {
            if (script.src() == null) {
                run(script.code(), browser.page.url, script.line());
                continue;
            }
            try {
                run(new String(StubCef.read(script.src()), StandardCharsets.UTF_8), script.src(), 1);
            } catch (Exception e) {
                console(LEVEL_ERROR, "Failed to load " + script.src() + ": " + e, script.line());
            }
        }
    }

    /** Runs code in the page; an error becomes a console message of level 4. */
    void run(String code, String source, int line) {
        inPage(context -> context.evaluateString(scope, code, source, line, null));
    }

    /** Calls document[handler] with an event object of the given names and values, where the page set one. */
    void dispatch(String handler, Object... fields) {
        inPage(context -> {
            Object document = ScriptableObject.getProperty(scope, "document");
            Object function = document instanceof Scriptable ? ScriptableObject.getProperty((Scriptable) document, handler) : null;
            if (function instanceof Function) {
                Scriptable event = context.newObject(scope);
                for (int i = 0; i < fields.length; i += 2) {
                    ScriptableObject.putProperty(event, (String) fields[i], fields[i + 1]);
                }
                ((Function) function).call(context, scope, (Scriptable) document, new Object[]{event});
            }
        });
    }

    /** Answers a query: calls its onSuccess(response) or onFailure(code, message) once. */
    static void answer(long queryId, boolean success, int errorCode, String message) {
        Query query = queries.remove(queryId);
        if (query == null) {
            return;
        }
        Object callback = ScriptableObject.getProperty(query.callbacks, success ? "onSuccess" : "onFailure");
        if (callback instanceof Function) {
            Object[] arguments = success ? new Object[]{message} : new Object[]{errorCode, message};
            query.script.inPage(context -> ((Function) callback).call(context, query.script.scope, query.callbacks, arguments));
        }
    }

    /** The page is left or its browser closed: its open queries are canceled. */
    void cancelQueries() {
        for (Iterator<Map.Entry<Long, Query>> it = queries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Query> entry = it.next();
            if (entry.getValue().script == this) {
                it.remove();
                messageRouterHandler.onQueryCanceled(browser.id, browser.mainFrame, entry.getKey());
            }
        }
    }

    public String title() {
        return browser.page.title;
    }

    public void setTitle(String title) {
        browser.page.title = title;
        displayHandler.onTitleChange(browser.id, title);
    }

    public void fullScreen(boolean fullScreen) {
        displayHandler.onFullScreenModeChange(browser.id, fullScreen);
    }

    /** A console call, reported with the line of the page's script that made it. */
    public void console(int level, String message) {
        int line = 0;
        for (ScriptStackElement element : new EvaluatorException(message).getScriptStack()) {
            if (!PRELUDE_NAME.equals(element.fileName)) {
                line = element.lineNumber;
                break;
            }
        }
        console(level, message, line);
    }

    public void open(String url) {
        StubCef.lifeSpanHandler.onBeforePopup(browser.id, 5, browser.page.resolve(url));
    }

    public long query(String request, Scriptable callbacks) {
        long queryId = ++lastQueryId;
        queries.put(queryId, new Query(this, callbacks));
        messageRouterHandler.onQuery(browser.id, browser.mainFrame, queryId, request);
        return queryId;
    }

    public void cancel(long queryId) {
        if (queries.remove(queryId) != null) {
            messageRouterHandler.onQueryCanceled(browser.id, browser.mainFrame, queryId);
        }
    }

    public double devicePixelRatio() {
        return browser.scale();
    }

    public double innerWidth() {
        return browser.width() / browser.scale();
    }

    public double innerHeight() {
        return browser.height() / browser.scale();
    }

    public int inputCount() {
        return (int) inputs().count();
    }

    public String inputValue(int index) {
        return inputs().skip(index).findFirst().map(line -> line.value.toString()).orElse(null);
    }

    private Stream<StubPage.Line> inputs() {
        return browser.page.lines.stream().filter(line -> line.kind == StubPage.Kind.INPUT);
    }

    private void console(int level, String message, int line) {
        displayHandler.onConsoleMessage(browser.id, level, message, browser.page.url, line);
    }

    /** Runs work in this page's context; an error becomes a console message of level 4. */
    private void inPage(Consumer<Context> work) {
        Context context = enter();
        try {
            work.accept(context);
        } catch (RhinoException e) {
            console(LEVEL_ERROR, "Uncaught " + e.details(), e.lineNumber());
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context context = Context.enter();
        // Interpreted, so that a console call can find the line of the script that made it.
        context.setOptimizationLevel(-1);
        context.getWrapFactory().setJavaPrimitiveWrap(false);
        return context;
    }
}
