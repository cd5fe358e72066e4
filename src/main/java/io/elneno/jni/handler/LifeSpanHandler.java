/*
 * Routes native popup requests to the popup listeners bound to the same browser. When none of them
 * claims the request, it loads the popup URL into the requesting browser through CefLib.loadUrl.
 * The disposition code is logged and carried unchanged in the PopupEvent.
 */
package io.elneno.jni.handler;

import io.elneno.jni.CefLib;
import io.elneno.web.event.BaseEventAdapter;
import io.elneno.web.event.lifespan.PopupEvent;
import io.elneno.web.event.lifespan.PopupEventAdapter;
import io.elneno.web.event.lifespan.PopupEventListener;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifeSpanHandler {
    private static final Logger logger = LoggerFactory.getLogger(LifeSpanHandler.class);

    private static int DISPOSITION_UNKNOWN = 0;
    private static int DISPOSITION_CURRENT_TAB = 1;
    private static int DISPOSITION_SINGLETON_TAB = 2;
    private static int DISPOSITION_NEW_FOREGROUND_TAB = 3;
    private static int DISPOSITION_NEW_BACKGROUND_TAB = 4;
    private static int DISPOSITION_NEW_POPUP = 5;
    private static int DISPOSITION_NEW_WINDOW = 6;
    private static int DISPOSITION_SAVE_TO_DISK = 7;
    private static int DISPOSITION_OFF_THE_RECORD = 8;
    private static int DISPOSITION_IGNORE_ACTION = 9;

    private Set<PopupEventListener> popupListeners = new HashSet<>();

    public void onBeforePopup(long browserId, int windowOpenDisposition, String url) {
        logger.debug("cef onBeforePopup, browserId:{}, windowOpenDisposition:{}, url:{}", browserId, windowOpenDisposition, url);
        this.firePopupEvent(browserId, windowOpenDisposition, url);
    }

    public void addPopupEventListener(PopupEventListener listener) {
        this.popupListeners.add(listener);
    }

    public void removePopupEventListener(PopupEventListener listener) {
        this.popupListeners.remove(listener);
    }

    public void removeAllListeners() {
        this.popupListeners.clear();
    }

    /**
     * All matching listeners share one PopupEvent. After each call its consumed flag is read, and
     * the loop stops at the first listener that set it, so later listeners never see a consumed
     * popup. Because the set is a HashSet, which listener runs first is not fixed. For example,
     * with no adapter bound to browser 3, a popup from browser 3 loads its URL in browser 3.
     */
    private void firePopupEvent(long browserId, int windowOpenDisposition, String url) {
        PopupEvent popupEvent = new PopupEvent(this, windowOpenDisposition, url);
        boolean consumed = false;
        for (PopupEventListener listener : this.popupListeners) {
            if (listener instanceof PopupEventAdapter
                    && ((BaseEventAdapter) listener).getBrowserId() == browserId) {
                listener.handle(popupEvent);
                consumed = popupEvent.isConsumed();
                if (consumed) {
                    break;
                }
            }
        }

        // No listener took the popup, so open it in the same browser
        if (!consumed) {
            CefLib.loadUrl(browserId, url);
        }
    }
}
