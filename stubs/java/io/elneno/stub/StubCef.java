package io.elneno.stub;

import io.elneno.jni.CefSetting;
import io.elneno.jni.CefVersion;
import io.elneno.jni.handler.ContextMenuHandler;
import io.elneno.jni.handler.DisplayHandler;
import io.elneno.jni.handler.DownloadHandler;
import io.elneno.jni.handler.LifeSpanHandler;
import io.elneno.jni.handler.LoadHandler;
import io.elneno.jni.handler.MessageRouterHandler;
import io.elneno.jni.handler.RenderHandler;
import io.elneno.jni.handler.RequestHandler;
import io.elneno.jni.handler.ResourceHandler;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Base64;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/**
 * Stand-in for the native side of io.elneno.jni.CefLib: the elneno.dll bridge and Chromium,
 * which cannot be had here. stubs/native/elneno.c hands each native call to the static method
 * of the same name here. The calls only queue work, which doMessageLoopWork runs, so every
 * handler callback comes on the thread that pumps the loop (the JavaFX thread), as from
 * Chromium. Browsers are StubBrowser objects kept by the ids that createBrowser returns.
 */
public final class StubCef {

    static LoadHandler loadHandler;
    static RenderHandler renderHandler;
    static MessageRouterHandler messageRouterHandler;
    static DisplayHandler displayHandler;
    static ResourceHandler resourceHandler;
    static ContextMenuHandler contextMenuHandler;
    static DownloadHandler downloadHandler;
    static LifeSpanHandler lifeSpanHandler;
    static RequestHandler requestHandler;

    private static final Queue<Runnable> work = new ConcurrentLinkedQueue<>();
    private static final Map<Long, StubBrowser> browsers = new ConcurrentHashMap<>();
    private static long lastBrowserId;
    private static CefSetting setting;

    static {
        // The pages are drawn with java.awt into off-screen images only.
        System.setProperty("java.awt.headless", "true");
    }

    private StubCef() {
    }

    public static void init(CefSetting cefSetting) {
        setting = cefSetting;
        log(CefSetting.LOG_SEVERITY_INFO, "init: browserSubProcessPath=" + cefSetting.getBrowserSubProcessPath()
                + ", cachePath=" + cefSetting.getCachePath() + ", logSeverity=" + cefSetting.getLogSeverity()
                + ", switches=" + cefSetting.getCommandLines());
    }

    /** The settings of the last init, as the library handed them over. */
    public static CefSetting setting() {
        return setting;
    }

    public static void shutdown() {
        log(CefSetting.LOG_SEVERITY_INFO, "shutdown");
        browsers.values().forEach(StubBrowser::close);
        browsers.clear();
        work.clear();
    }

    public static synchronized long createBrowser() {
        long id = ++lastBrowserId;
        browsers.put(id, new StubBrowser(id));
        log(CefSetting.LOG_SEVERITY_VERBOSE, "createBrowser: " + id);
        return id;
    }

    public static long closeBrowser(long browserId) {
        log(CefSetting.LOG_SEVERITY_VERBOSE, "closeBrowser: " + browserId);
        StubBrowser browser = browsers.remove(browserId);
        if (browser != null) {
            browser.close();
        }
        return browserId;
    }

    public static void showDevTools(long browserId) {
        // Chromium would open a DevTools window for this browser; this stub only writes an error
        // line to the log file, and only when a log file is set.
        log(CefSetting.LOG_SEVERITY_ERROR, "showDevTools: " + browserId + ": the stand-in has no DevTools to open");
    }

    /**
     * Runs the work queued before this turn; work queued while it runs waits for the next turn.
     */
    public static void doMessageLoopWork() {
        for (int count = work.size(); count > 0; count--) {
            Runnable task = work.poll();
            if (task == null) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                log(CefSetting.LOG_SEVERITY_ERROR, "callback failed: " + e);
                e.printStackTrace();
            }
        }
    }

    public static CefVersion getVersion() {
        CefVersion version = new CefVersion();
        // Only the major number is set, to a fixed 76, and the other fields keep CefVersion's
        // defaults, whereas CEF reports the full version of the build in use.
        version.setCefVersionMajor(76);
        return version;
    }

    public static void setLoadHandler(LoadHandler handler) {
        loadHandler = handler;
    }

    public static void setRenderHandler(RenderHandler handler) {
        renderHandler = handler;
    }

    public static void setMessageRouterHandler(MessageRouterHandler handler) {
        messageRouterHandler = handler;
    }

    public static void setDisplayHandler(DisplayHandler handler) {
        displayHandler = handler;
    }

    public static void setResourceHandler(ResourceHandler handler) {
        resourceHandler = handler;
    }

    public static void setContextMenuHandler(ContextMenuHandler handler) {
        contextMenuHandler = handler;
    }

    public static void setDownloadHandler(DownloadHandler handler) {
        downloadHandler = handler;
    }

    public static void setLifeSpanHandler(LifeSpanHandler handler) {
        lifeSpanHandler = handler;
    }

    public static void setRequestHandler(RequestHandler handler) {
        requestHandler = handler;
    }

    public static void setZoomLevel(long browserId, double zoomLevel) {
        queue(browserId, "setZoomLevel " + zoomLevel, browser -> browser.setZoomLevel(zoomLevel));
    }

    public static void loadUrl(long browserId, String url) {
        queue(browserId, "loadUrl " + url, browser -> browser.navigate(url, null, -1));
    }

    public static void executeJavaScript(long browserId, String js) {
        queue(browserId, "executeJavaScript", browser -> browser.runScript(js));
    }

    public static void addCss(long browserId, String css) {
        queue(browserId, "addCss", browser -> browser.runScript(css));
    }

    public static void loadString(long browserId, String content, String url) {
        queue(browserId, "loadString " + url, browser -> browser.navigate(url, content, -1));
    }

    public static void reload(long browserId) {
        queue(browserId, "reload", StubBrowser::reload);
    }

    public static void goForward(long browserId) {
        queue(browserId, "goForward", StubBrowser::goForward);
    }

    public static void goBack(long browserId) {
        queue(browserId, "goBack", StubBrowser::goBack);
    }

    public static void stopLoad(long browserId) {
        queue(browserId, "stopLoad", StubBrowser::stopLoad);
    }

    public static long getMainFrame(long browserId) {
        StubBrowser browser = browsers.get(browserId);
        return browser == null ? 0 : browser.mainFrame;
    }

    public static String getMainFrameUrl(long browserId) {
        StubBrowser browser = browsers.get(browserId);
        return browser == null || browser.page == null ? null : browser.page.url;
    }

    public static void resize(long browserId, int width, int height) {
        queue(browserId, "resize " + width + "x" + height, browser -> browser.resize(width, height));
    }

    public static void sendMouseClickEvent(long browserId, int x, int y, int type, boolean mouseUp) {
        queue(browserId, "sendMouseClickEvent", browser -> browser.mouseClick(x, y, type, mouseUp));
    }

    public static void sendMouseMoveEvent(long browserId, int x, int y, int modifiers, boolean enableBufferingOnNextFrame) {
        queue(browserId, "sendMouseMoveEvent", browser -> browser.mouseMove(x, y, modifiers));
    }

    public static void sendMouseWheelEvent(long browserId, int x, int y, int deltaX, int deltaY) {
        // The x and y are dropped, so only the deltas reach the stub browser, while a CEF wheel
        // event carries the pointer position along with them.
        queue(browserId, "sendMouseWheelEvent", browser -> browser.mouseWheel(deltaX, deltaY));
    }

    public static void dragTargetDragEnter(long browserId, int x, int y, String dragToken) {
        // The x and y are dropped here, and only the drag token is passed on, whereas CEF's drag
        // enter carries the position as a mouse event.
        queue(browserId, "dragTargetDragEnter", browser -> browser.dragEnter(dragToken));
    }

    public static void dragTargetDragOver(long browserId, int x, int y) {
        queue(browserId, "dragTargetDragOver", browser -> browser.dragOver(x, y));
    }

    public static void dragTargetDrop(long browserId, int x, int y) {
        queue(browserId, "dragTargetDrop", browser -> browser.drop(x, y));
    }

    public static void sendKeyEvent(long browserId, int eventType, int modifiers, int windowsKeyCode, int nativeKeyCode, boolean isSysChar) {
        // nativeKeyCode and isSysChar are dropped, and only the event type, modifiers and Windows
        // key code reach the stub browser, while a CEF key event carries all of them.
        queue(browserId, "sendKeyEvent", browser -> browser.key(eventType, modifiers, windowsKeyCode));
    }

    public static void javaQuerySuccess(long queryId, String response) {
        queue("javaQuerySuccess " + queryId, () -> StubScript.answer(queryId, true, 0, response));
    }

    public static void javaQueryFailure(long queryId, int errorCode, String errorMsg) {
        queue("javaQueryFailure " + queryId, () -> StubScript.answer(queryId, false, errorCode, errorMsg));
    }

    static void queue(Runnable task) {
        work.add(task);
    }

    /**
     * Reads a page or script as the bridge does: its scheme handler hands jar, platform and elneno
     * urls to the ResourceHandler; data urls are decoded here, any other url read with java.net.
     */
    static byte[] read(String url) throws Exception {
        if (url.matches("(?s)https?://(jar|platform)/.*") || url.startsWith("elneno://")) {
            return resourceHandler.read(url);
        }
        if (url.startsWith("data:")) {
            int comma = url.indexOf(',');
            String data = url.substring(comma + 1);
            if (url.substring(0, comma).endsWith(";base64")) {
                return Base64.getMimeDecoder().decode(data);
            }
            return URLDecoder.decode(data.replace("+", "%2B"), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
        }
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Appends a line to CefSetting's log file when the severity is at or above the setting's.
     */
    static synchronized void log(int severity, String message) {
        if (setting == null || setting.getLogFilePath() == null) {
            return;
        }
        int threshold = setting.getLogSeverity() == CefSetting.LOG_SEVERITY_DEFAULT
                ? CefSetting.LOG_SEVERITY_INFO : setting.getLogSeverity();
        if (severity < threshold) {
            return;
        }
        try (Writer writer = new FileWriter(setting.getLogFilePath(), StandardCharsets.UTF_8, true)) {
            writer.write("[" + LocalTime.now() + ":" + severity + "] " + message + System.lineSeparator());
        } catch (IOException e) {
            System.err.println("stand-in log: " + e);
        }
    }

    private static void queue(String call, Runnable task) {
        log(CefSetting.LOG_SEVERITY_VERBOSE, call);
        work.add(task);
    }

    /**
     * Queues a call for one browser; a call for an unknown or closed browser is ignored.
     */
    private static void queue(long browserId, String call, Consumer<StubBrowser> task) {
        queue(browserId + ": " + call, () -> {
            StubBrowser browser = browsers.get(browserId);
            if (browser != null) {
                task.accept(browser);
            }
        });
    }
}
