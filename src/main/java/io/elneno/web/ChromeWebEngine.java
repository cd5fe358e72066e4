/*
 * Wraps one native browser instance, identified by the view's browserId, behind an engine API in
 * the style of JavaFX's WebEngine. Navigation, script and query replies are forwarded to CefLib.
 * Event adapters registered on shared handlers from ChromeCore carry title, location, load state
 * and history flags back into JavaFX properties and plain fields. The constructor installs the
 * built-in load, loading-state, display and return-value adapters, and each public setter swaps in
 * one caller adapter per event kind. evaluateScript and the return-value adapter form a round trip
 * keyed by a random id, and dispose removes the installed adapters from the shared handlers.
 */
package io.elneno.web;

import com.google.gson.Gson;
import com.sun.javafx.tk.Toolkit;

import io.elneno.jni.CefLib;
import io.elneno.jni.handler.DisplayHandler;
import io.elneno.jni.handler.DownloadHandler;
import io.elneno.jni.handler.LifeSpanHandler;
import io.elneno.jni.handler.LoadHandler;
import io.elneno.jni.handler.MessageRouterHandler;
import io.elneno.jni.handler.RequestHandler;
import io.elneno.web.event.display.AddressChangeEvent;
import io.elneno.web.event.display.AddressChangeEventAdapter;
import io.elneno.web.event.display.ConsoleEventAdapter;
import io.elneno.web.event.display.FullScreenEventAdapter;
import io.elneno.web.event.display.TitleChangeEvent;
import io.elneno.web.event.display.TitleChangeEventAdapter;
import io.elneno.web.event.downlaad.DownloadEventAdapter;
import io.elneno.web.event.js.JavaQueryCanceledEventAdapter;
import io.elneno.web.event.js.JavaQueryEvent;
import io.elneno.web.event.js.JavaQueryEventAdapter;
import io.elneno.web.event.js.JsReturnValueListener;
import io.elneno.web.event.lifespan.PopupEventAdapter;
import io.elneno.web.event.load.LoadEvent;
import io.elneno.web.event.load.LoadEventAdapter;
import io.elneno.web.event.load.LoadingStateChangeEvent;
import io.elneno.web.event.load.LoadingStateChangeEventAdapter;
import io.elneno.web.event.request.BrowserEventAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Worker;
import javafx.scene.Cursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeWebEngine {

    private static Logger logger = LoggerFactory.getLogger(ChromeWebEngine.class);

    /**
     * The owning view. Its browserId tags every native call and every adapter, and its zoom and
     * viewCanvas are also read here.
     */
    private ChromeWebView webView;
    /**
     * Exposed through getLoadWorker. Only its state changes, and it is fed by load events for this
     * browser.
     */
    private LoadWorker loadWorker = new LoadWorker();
    /**
     * Each adapter field holds what is currently registered on a shared handler, so a setter or
     * unregisterListeners can remove exactly that instance later.
     */
    private LoadingStateChangeEventAdapter loadingStateChangeListener;
    private LoadEventAdapter loadListener;
    private JavaQueryEventAdapter javaQueryListener;
    private JavaQueryCanceledEventAdapter javaQueryCanceledListener;
    private ConsoleEventAdapter consoleListener;
    private TitleChangeEventAdapter titleChangeListener;
    private AddressChangeEventAdapter addressChangeListener;
    private FullScreenEventAdapter fullScreenListener;
    private DownloadEventAdapter downloadListener;
    private BrowserEventAdapter browserListener;
    private PopupEventAdapter popupListener;

    /**
     * Built-in adapter that intercepts the setReturnValue queries produced by evaluateScript and
     * consumes them.
     */
    private JavaQueryEventAdapter returnValueQueryListener;
    /**
     * Pending evaluateScript callbacks keyed by random id. An entry leaves only when its reply is
     * dispatched, so an evaluation whose reply never arrives stays here.
     */
    private Map<Integer, JsReturnValueListener> returnValueListeners = new HashMap<>();

    private ReadOnlyStringWrapper locationWrapper = new ReadOnlyStringWrapper(this, "location");
    private ReadOnlyStringWrapper titleWrapper = new ReadOnlyStringWrapper(this, "title");

    /**
     * Written by loading-state events. These are plain fields, not properties, so nothing is
     * notified when they change.
     */
    protected boolean isLoading;
    protected boolean canGoBack;
    protected boolean canGoForward;

    /**
     * Every register method copies webView.browserId into its adapter here, so the view's
     * browserId must already hold its final value when the engine is built.
     */
    public ChromeWebEngine(ChromeWebView webView) {
        this.webView = webView;
        registerLoadListener();
        registerLoadingStateListener();
        registerDisplayListeners();
        registerJavaQueryListener();
    }


    public Worker<Void> getLoadWorker() {
        return loadWorker;
    }

    public void load(String url) {
        load(url, false);
    }

    /**
     * Must run on the FX thread, since checkFxUserThread throws otherwise. jar: and platform:
     * addresses are rewritten to http or https hosts first, and the canvas cursor is reset because
     * a new page starts.
     */
    public void load(String url, boolean isSecure) {
        Toolkit.getToolkit().checkFxUserThread();
        CefLib.loadUrl(webView.browserId, toSchemeUrl(url, isSecure));
        webView.viewCanvas.setCursor(Cursor.DEFAULT);
    }

    public void loadContent(String html) {
        Toolkit.getToolkit().checkFxUserThread();
        // The HTML is UTF-8 encoded and base64'd into a data URL, so the markup needs no escaping.
        // The MIME encoder breaks its output into lines of at most 76 characters.
        final String base64Text = Base64.getMimeEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
        String newUrl = "data:text/html;charset=utf-8;base64," + base64Text;
        CefLib.loadUrl(webView.browserId, newUrl);
        webView.viewCanvas.setCursor(Cursor.DEFAULT);
    }

    public void reload() {
        Toolkit.getToolkit().checkFxUserThread();
        CefLib.reload(webView.browserId);
        webView.viewCanvas.setCursor(Cursor.DEFAULT);
    }

    public void goForward() {
        Toolkit.getToolkit().checkFxUserThread();
        CefLib.goForward(webView.browserId);
    }

    public void goBack() {
        Toolkit.getToolkit().checkFxUserThread();
        CefLib.goBack(webView.browserId);
    }

    /**
     * Fire-and-forget: no thread check and no result. Use evaluateScript to get a value back.
     */
    public void executeScript(String script) {
        CefLib.executeJavaScript(webView.browserId, script);
    }

    /**
     * The caller's text goes verbatim between single quotes inside eval(...). The page wraps the
     * result as {id, value}, with undefined turned into null, and posts
     * "method=setReturnValue,params=<json>" through window.javaQuery, which
     * registerJavaQueryListener handles.
     */
    public void evaluateScript(String script, JsReturnValueListener returnValueListener) {
        // The listener is stored before the script is sent, so a fast reply always finds its
        // entry.
        Integer id = new Random().nextInt();
        returnValueListeners.put(id, returnValueListener);
        executeScript("var return_value = eval('" + script + "');" +
        "        data = {" +
        "            id: " + id + ",\n" +
        "            value: return_value === undefined ? null : return_value\n" +
        "        };\n" +
        "        var request = 'method=setReturnValue,params=' + JSON.stringify(data);\n" +
        "        window.javaQuery({\n" +
        "            request: request,\n" +
        "            onSuccess: function (message) {}\n" +
        "        });");
    }

    /**
     * Answers a pending page query by its query id. The FX thread is required, as in
     * javaQueryFailure.
     */
    public void javaQuerySuccess(long queryId, String response) {
        Toolkit.getToolkit().checkFxUserThread();
        CefLib.javaQuerySuccess(queryId, response);
    }

    public void javaQueryFailure(long queryId, int errorCode, String errorMessage) {
        Toolkit.getToolkit().checkFxUserThread();
        CefLib.javaQueryFailure(queryId, errorCode, errorMessage);
    }

    /**
     * Keeps one caller query adapter per engine: the previous one is removed from the shared
     * router before the new one is tagged with this browser id and added. The setters below follow
     * the same replace-then-add order on their own handlers.
     */
    public void setJavaQueryListener(JavaQueryEventAdapter listener) {
        MessageRouterHandler messageRouterHandler = ChromeCore.getMessageRouterHandler();
        if (javaQueryListener != null) {
            messageRouterHandler.removeJavaQueryEventListener(javaQueryListener);
        }
        listener.setBrowserId(webView.browserId);
        messageRouterHandler.addJavaQueryEventListener(listener);
        javaQueryListener = listener;
    }

    public void setJavaQueryCanceledListener(JavaQueryCanceledEventAdapter listener) {
        MessageRouterHandler messageRouterHandler = ChromeCore.getMessageRouterHandler();
        if (javaQueryCanceledListener != null) {
            messageRouterHandler.removeJavaQueryCanceledEventListener(javaQueryCanceledListener);
        }
        listener.setBrowserId(webView.browserId);
        messageRouterHandler.addJavaQueryCanceledEventListener(listener);
        javaQueryCanceledListener = listener;
    }

    /**
     * Same replace-then-add pattern, on the shared display handler, which also holds the built-in
     * title and address adapters.
     */
    public void setConsoleListener(ConsoleEventAdapter listener) {
        DisplayHandler displayHandler = ChromeCore.getDisplayHandler();
        if (consoleListener != null) {
            displayHandler.removeConsoleEventListener(consoleListener);
        }
        listener.setBrowserId(webView.browserId);
        displayHandler.addConsoleEventListener(listener);
        consoleListener = listener;
    }

    public void setFullScreenListener(FullScreenEventAdapter listener) {
        DisplayHandler displayHandler = ChromeCore.getDisplayHandler();
        if (fullScreenListener != null) {
            displayHandler.removeFullScreenEventListener(fullScreenListener);
        }
        listener.setBrowserId(webView.browserId);
        displayHandler.addFullScreenEventListener(listener);
        fullScreenListener = listener;
    }

    public void setDownloadListener(DownloadEventAdapter listener) {
        DownloadHandler downloadHandler = ChromeCore.getDownloadHandler();
        if (downloadListener != null) {
            downloadHandler.removeDownloadEventListener(downloadListener);
        }
        listener.setBrowserId(webView.browserId);
        downloadHandler.addDownloadEventListener(listener);
        downloadListener = listener;
    }

    public void setBrowserListener(BrowserEventAdapter listener) {
        RequestHandler requestHandler = ChromeCore.getRequestHandler();
        if (browserListener != null) {
            requestHandler.removeBrowserEventListener(browserListener);
        }
        listener.setBrowserId(webView.browserId);
        requestHandler.addBrowserEventListener(listener);
        browserListener = listener;
    }

    /**
     * Popup events come from the shared life-span handler, filtered to this browser by the id set
     * on the adapter.
     */
    public void setPopupListener(PopupEventAdapter listener) {
        LifeSpanHandler handler = ChromeCore.getLifeSpanHandler();
        if (popupListener != null) {
            handler.removePopupEventListener(popupListener);
        }
        listener.setBrowserId(webView.browserId);
        handler.addPopupEventListener(listener);
        popupListener = listener;
    }

    /**
     * No FX thread check here, unlike the navigation methods.
     */
    public void showDevTools() {
        CefLib.showDevTools(webView.browserId);
    }

    public ReadOnlyStringProperty locationProperty() {
        return locationWrapper.getReadOnlyProperty();
    }

    public String getLocation() { return locationWrapper.getValue(); }

    public final String getTitle() {
        return titleWrapper.getValue();
    }

    public final ReadOnlyStringProperty titleProperty() {
        return titleWrapper.getReadOnlyProperty();
    }

    /**
     * A data: URL is injected as is. Any other URL is fetched and re-encoded as a base64 CSS data
     * URL. If the fetch throws, the error is logged and finalUrl stays empty, and the link element
     * is still built and passed to CefLib.addCss.
     */
    public void setUserStyleSheetLocation(String url) {
        String finalUrl = "";
        if (url.startsWith("data:")) {
            finalUrl = url;
        } else {
            try {
                finalUrl = fetchToDataUrl(url);
            } catch (Exception e) {
                logger.error("转换错误, url:{}", url);
            }
        }

        // 将css注入
        String code = String.format("var head = document.getElementsByTagName('head')[0];\n" +
                "        var link = document.createElement('link');\n" +
                "        link.type='text/css';\n" +
                "        link.rel = 'stylesheet';\n" +
                "        link.href = \"%s\";\n" +
                "        head.appendChild(link);\n", finalUrl);

        CefLib.addCss(webView.browserId, code);
    }

    /**
     * Removes adapters only. The native browser itself is not touched here.
     */
    protected void dispose() {
        unregisterListeners();
    }

    @Override
    protected void finalize() {
        logger.debug("chromeWebEngine被回收....");
        dispose();
    }

    private String toSchemeUrl(String url, boolean isSecure) {
        String result;
        String jarPrefix = "jar:";
        String platformPrefix = "platform:";

        if (url.startsWith(jarPrefix)) {
            if (isSecure) {
                result = "https://jar/" + url.substring(jarPrefix.length());
            } else {
                result = "http://jar/" + url.substring(jarPrefix.length());
            }
        } else if (url.startsWith(platformPrefix)) {
            if (isSecure) {
                result = "https://platform/" + url.substring(10);
            } else {
                result = "http://platform/" + url.substring(10);
            }
        } else {
            result = url;
        }

        return result;
    }

    private void registerDisplayListeners() {
        DisplayHandler displayHandler = ChromeCore.getDisplayHandler();
        // Title events for this browser update titleWrapper, which titleProperty exposes
        // read-only.
        titleChangeListener = new TitleChangeEventAdapter() {
            @Override
            public void handle(TitleChangeEvent event) {
                titleWrapper.set(event.getTitle());
            }
        };
        titleChangeListener.setBrowserId(webView.browserId);
        displayHandler.addTitleChangeEventListener(titleChangeListener);

        // Address events keep locationWrapper current, so getLocation follows in-page navigation
        // as well as load calls.
        addressChangeListener = new AddressChangeEventAdapter() {
            @Override
            public void handle(AddressChangeEvent event) {
                locationWrapper.set(event.getUrl());
            }
        };
        addressChangeListener.setBrowserId(webView.browserId);
        displayHandler.addAddressChangeEventListener(addressChangeListener);
    }

    private void registerLoadListener() {
        LoadHandler loadHandler = ChromeCore.getLoadHandler();
        loadListener = new LoadEventAdapter() {
            @Override
            public void handle(LoadEvent event) {
                if (event.getState() == Worker.State.SUCCEEDED) {
                    // webView.zoom is a scale factor and CEF zoom levels step by 1.2x, so the
                    // level is its log base 1.2. For example, zoom 1.44 gives level 2 and zoom 1.0
                    // gives 0. It is reapplied after every successful load, and a zoom of 0 would
                    // give negative infinity.
                    double newZoomLevel = Math.log(webView.zoom) / Math.log(1.2);
                    CefLib.setZoomLevel(webView.browserId, newZoomLevel);
                }

                // Published for every load event, not only SUCCEEDED, so stateProperty observers
                // see each transition.
                loadWorker.state.set(event.getState());
            }
        };
        loadListener.setBrowserId(webView.browserId);
        loadHandler.addLoadEventListener(loadListener);
    }

    private void registerLoadingStateListener() {
        LoadHandler loadHandler = ChromeCore.getLoadHandler();
        loadingStateChangeListener = new LoadingStateChangeEventAdapter() {
            @Override
            public void handle(LoadingStateChangeEvent event) {
                // Overwritten together on each event, so the three fields describe the same
                // moment.
                isLoading = event.isLoading();
                canGoBack = event.isCanGoBack();
                canGoForward = event.isCanGoForward();
            }
        };
        loadingStateChangeListener.setBrowserId(webView.browserId);
        loadHandler.addLoadingStateChangeEventListener(loadingStateChangeListener);
    }

    private void registerJavaQueryListener() {
        returnValueQueryListener = new JavaQueryEventAdapter() {

            @Override
            public void handle(JavaQueryEvent javaQueryEvent) {
                // Only setReturnValue requests are handled. Other requests are left unconsumed for
                // the caller's query adapter.
                if (javaQueryEvent.getRequestMethod().equals("setReturnValue")) {
                    String data = javaQueryEvent.getRequestParams();
                    logger.debug("request data = {}", data);
                    // Parses the JSON sent by evaluateScript by position, not as JSON. For
                    // {"id":-5,"value":"abc"} the id is -5 and returnValue is the JSON text "abc",
                    // quotes kept. This relies on id being the first key and holding no comma.
                    int param2Start = data.indexOf(",");
                    String idData = data.substring(0, param2Start);
                    int id = Integer.parseInt(idData.substring(idData.indexOf(":") + 1));
                    String returnValue = data.substring(param2Start + 1);
                    // Skips past the value key's colon and drops the final closing brace, leaving
                    // the raw JSON value text.
                    returnValue = returnValue.substring(returnValue.indexOf(":") + 1, returnValue.length() - 1);
                    // 回应js回调, 否则js代码不能继续回调
                    javaQuerySuccess(javaQueryEvent.getQueryId(), "");
                    // Looked up after the page has been answered, so the script side is released
                    // even if dispatch fails.
                    JsReturnValueListener returnValueListener = returnValueListeners.get(id);
                    dispatchReturnValue(returnValueListener, returnValue);

                    // Removed after dispatch, so each id is answered once.
                    returnValueListeners.remove(id);

                    // 消费此事件, 使特定任务不向下层调用
                    javaQueryEvent.consume();
                }
            }
        };
        returnValueQueryListener.setBrowserId(webView.browserId);
        ChromeCore.getMessageRouterHandler().addJavaQueryEventListener(returnValueQueryListener);
    }

    /**
     * The target type comes from the first generic interface of the listener's class, so it works
     * when that class directly implements JsReturnValueListener<T>, as an anonymous class does.
     * Numeric wrappers use valueOf, String goes through Gson to strip quotes, and other class
     * names are loaded and filled from JSON. Any failure is logged and null is delivered; for
     * example, a JS null gives "null", Integer.valueOf throws, and the listener receives null.
     */
    private void dispatchReturnValue(JsReturnValueListener returnValueListener, String returnValue) {
        Object value = null;
        try {
            ParameterizedType parameterizedType = (ParameterizedType)returnValueListener.getClass().getGenericInterfaces()[0];
            String className = parameterizedType.getActualTypeArguments()[0].getTypeName();
            if (Integer.class.getName().equals(className)) {
                value = Integer.valueOf(returnValue);
            } else if (Byte.class.getName().equals(className)) {
                value = Byte.valueOf(returnValue);
            } else if (Short.class.getName().equals(className)) {
                value = Short.valueOf(returnValue);
            } else if (Long.class.getName().equals(className)) {
                value = Long.valueOf(returnValue);
            } else if (Float.class.getName().equals(className)) {
                value = Float.valueOf(returnValue);
            } else if (Double.class.getName().equals(className)) {
                value = Double.valueOf(returnValue);
            } else if (String.class.getName().equals(className)) {
                value = new Gson().fromJson(returnValue, String.class);
            } else {
                Class<?> cls = Class.forName(className);
                value = new Gson().fromJson(returnValue, cls);
            }
        } catch (Exception e) {
            logger.error("转换返回值失败", e);
        }
        returnValueListener.onReturnValue(value);
    }

    /**
     * Each non-null adapter is removed from the handler it was added to. The built-in load,
     * loading-state, display and return-value adapters are always set after construction.
     */
    private void unregisterListeners() {
        LoadHandler loadHandler = ChromeCore.getLoadHandler();
        if (loadListener != null) {
            loadHandler.removeLoadEventListener(loadListener);
        }

        if (loadingStateChangeListener != null) {
            loadHandler.removeLoadingStateChangeEventListener(loadingStateChangeListener);
        }

        if (javaQueryListener != null) {
            ChromeCore.getMessageRouterHandler().removeJavaQueryEventListener(javaQueryListener);
        }

        if (javaQueryCanceledListener != null) {
            ChromeCore.getMessageRouterHandler().removeJavaQueryCanceledEventListener(javaQueryCanceledListener);
        }

        if (returnValueQueryListener != null) {
            ChromeCore.getMessageRouterHandler().removeJavaQueryEventListener(returnValueQueryListener);
        }


        if (consoleListener != null) {
            ChromeCore.getDisplayHandler().removeConsoleEventListener(consoleListener);
        }

        if (titleChangeListener != null) {
            ChromeCore.getDisplayHandler().removeTitleChangeEventListener(titleChangeListener);
        }

        if (addressChangeListener != null) {
            ChromeCore.getDisplayHandler().removeAddressChangeEventListener(addressChangeListener);
        }

        if (fullScreenListener != null) {
            ChromeCore.getDisplayHandler().removeFullScreenEventListener(fullScreenListener);
        }
        if (browserListener != null) {
            ChromeCore.getRequestHandler().removeBrowserEventListener(browserListener);
        }

        if (popupListener != null) {
            ChromeCore.getLifeSpanHandler().removePopupEventListener(popupListener);
        }

        if (downloadListener != null) {
            ChromeCore.getDownloadHandler().removeDownloadEventListener(downloadListener);
        }
    }

    /**
     * Reached through LoadWorker.cancel. It asks CEF to stop and does not wait for the load to
     * end.
     */
    private void stopLoading() {
        Toolkit.getToolkit().checkFxUserThread();
        CefLib.stopLoad(webView.browserId);
    }

    /**
     * Reads the whole response into memory in 1 KB chunks, and both streams close via
     * try-with-resources. The MIME type is always text/css, whatever the server sends. Plain
     * base64, unlike loadContent, so the data URL has no line breaks. Exceptions propagate to
     * setUserStyleSheetLocation, which logs them.
     */
    private String fetchToDataUrl(String urlString) throws Exception {
        String newUrl;
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();
        byte[] backBuffer;
        try (InputStream is = conn.getInputStream();
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            int i = -1;

            byte[] buffer = new byte[1024];
            while ((i = is.read(buffer)) != -1) {
                baos.write(buffer, 0, i);
            }
            backBuffer = baos.toByteArray();
        }

        final String base64Text = Base64.getEncoder().encodeToString(backBuffer);
        newUrl = "data:text/css;charset=utf-8;base64," + base64Text;

        logger.debug("parseToDataUrl, oldUrl:{},  newUrl:{}", urlString, newUrl);
        return newUrl;
    }

    /**
     * A minimal Worker whose only live parts are state, starting at READY, and cancel. The other
     * property getters return null and the numeric ones return 0, so binding to progressProperty
     * or similar yields null.
     */
    private class LoadWorker implements Worker<Void> {

        private final ReadOnlyObjectWrapper<State> state = new ReadOnlyObjectWrapper<>(this, "state", State.READY);

        @Override
        public State getState() {
            return state.get();
        }

        @Override
        public ReadOnlyObjectProperty<State> stateProperty() {
            return state.getReadOnlyProperty();
        }

        @Override
        public Void getValue() {
            return null;
        }

        @Override
        public ReadOnlyObjectProperty<Void> valueProperty() {
            return null;
        }

        @Override
        public Throwable getException() {
            return null;
        }

        @Override
        public ReadOnlyObjectProperty<Throwable> exceptionProperty() {
            return null;
        }

        @Override
        public double getWorkDone() {
            return 0;
        }

        @Override
        public ReadOnlyDoubleProperty workDoneProperty() {
            return null;
        }

        @Override
        public double getTotalWork() {
            return 0;
        }

        @Override
        public ReadOnlyDoubleProperty totalWorkProperty() {
            return null;
        }

        @Override
        public double getProgress() {
            return 0;
        }

        @Override
        public ReadOnlyDoubleProperty progressProperty() {
            return null;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public ReadOnlyBooleanProperty runningProperty() {
            return null;
        }

        @Override
        public String getMessage() {
            return null;
        }

        @Override
        public ReadOnlyStringProperty messageProperty() {
            return null;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public ReadOnlyStringProperty titleProperty() {
            return null;
        }

        @Override
        public boolean cancel() {
            // 如果一直停止不住则考虑通过jni进入c++底层获取当前的加载状态 state
            stopLoading();
            // Reports success as soon as the stop request is sent. The state changes only when a
            // later load event arrives.
            return true;
        }
    }
}
