package io.elneno.jni;

import io.elneno.jni.handler.ContextMenuHandler;
import io.elneno.jni.handler.DisplayHandler;
import io.elneno.jni.handler.DownloadHandler;
import io.elneno.jni.handler.LifeSpanHandler;
import io.elneno.jni.handler.LoadHandler;
import io.elneno.jni.handler.MessageRouterHandler;
import io.elneno.jni.handler.RenderHandler;
import io.elneno.jni.handler.RequestHandler;
import io.elneno.jni.handler.ResourceHandler;

/**
 * Static bridge to the native library. Browsers are addressed by the long id from createBrowser,
 * and handler callbacks pass the same id back, so it can be passed straight to these methods.
 * javaQuerySuccess and javaQueryFailure instead take the query id of MessageRouterHandler.onQuery:
 * the answer belongs to that one query.
 */
public class CefLib {
    public static native void init(CefSetting setting);

    public static native void shutdown();

    public static native long createBrowser();

    public static native long closeBrowser(long browserId);

    public static native void showDevTools(long browserId);

    public static native void doMessageLoopWork();

    public static native CefVersion getVersion();

    /**
     * Each setter takes one handler object for all browsers; the handler then passes events to its
     * listeners by browser id.
     */
    public static native void setLoadHandler(LoadHandler loadHandler);

    public static native void setRenderHandler(RenderHandler renderHandler);

    public static native void setMessageRouterHandler(MessageRouterHandler messageRouterHandler);

    public static native void setDisplayHandler(DisplayHandler displayHandler);

    public static native void setResourceHandler(ResourceHandler resourceHandler);

    public static native void setContextMenuHandler(ContextMenuHandler contextMenuHandler);

    public static native void setDownloadHandler(DownloadHandler downloadHandler);

    public static native void setLifeSpanHandler(LifeSpanHandler lifeSpanHandler);

    public static native void setRequestHandler(RequestHandler requestHandler);

    public static native void setZoomLevel(long browserId, double zoomLevel);

    public static native void loadUrl(long browserId, String url);

    public static native void executeJavaScript(long browserId, String js);

    public static native void addCss(long browserId, String css);

    public static native void loadString(long browserId, String content, String url);

    public static native void reload(long browserId);

    public static native void goForward(long browserId);

    public static native void goBack(long browserId);

    public static native void stopLoad(long browserId);

    /**
     * LoadHandler compares this frame id with the frameId of each load callback to keep only
     * main-frame events.
     */
    public static native long getMainFrame(long browserId);

    public static native String getMainFrameUrl(long browserId);

    public static native void resize(long browserId, int width, int height);

    public static native void sendMouseClickEvent(long browserId, int x, int y, int type, boolean mouseUp);

    public static native void sendMouseMoveEvent(long browserId, int x, int y, int modifiers, boolean enableBufferingOnNextFrame);

    public static native void sendMouseWheelEvent(long browserId, int x, int y, int deltaX, int deltaY);

    public static native void dragTargetDragEnter(long browserId, int x, int y, String dragToken);

    public static native void dragTargetDragOver(long browserId, int x, int y);

    public static native void dragTargetDrop(long browserId, int x, int y);

    /**
     * eventType (Constants.KEYEVENT_*) comes first, then the modifiers (Constants.EVENTFLAG_*) and
     * the key code, as ChromeWebView passes them; windowsKeyCode and nativeKeyCode are separate
     * arguments and are passed through as given.
     */
    public static native void sendKeyEvent(long browserId, int eventType, int modifiers, int windowsKeyCode, int nativeKeyCode, boolean isSysChar);

    public static native void javaQuerySuccess(long queryId, String response);

    public static native void javaQueryFailure(long queryId, int errorCode, String errorMsg);
}
