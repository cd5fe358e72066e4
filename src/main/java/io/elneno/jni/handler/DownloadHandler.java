/*
 * Republishes the native before-download callback as a DownloadEvent that carries the suggested
 * file name and the URL. Listeners register in a set, and only DownloadEventAdapter instances
 * bound to the callback's browser id receive the event. onBeforeDownload returns nothing to the
 * native side.
 */
package io.elneno.jni.handler;

import io.elneno.web.event.BaseEventAdapter;
import io.elneno.web.event.downlaad.DownloadEvent;
import io.elneno.web.event.downlaad.DownloadEventAdapter;
import io.elneno.web.event.downlaad.DownloadEventListener;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadHandler {
    private static final Logger logger = LoggerFactory.getLogger(DownloadHandler.class);

    private Set<DownloadEventListener> downloadListeners = new HashSet<>();

    public void onBeforeDownload(long browserId, String suggestedName, String url) {
        logger.debug("cef onBeforeDownload, browserId:{}, suggestedName:{}, url:{}", browserId, suggestedName, url);
        this.fireDownloadEvent(browserId, suggestedName, url);
    }

    public void addDownloadEventListener(DownloadEventListener listener) {
        this.downloadListeners.add(listener);
    }

    public void removeDownloadEventListener(DownloadEventListener listener) {
        this.downloadListeners.remove(listener);
    }

    public void removeAllListeners() {
        this.downloadListeners.clear();
    }

    /**
     * With no matching listener, the event is built and then dropped; HashSet iteration gives no
     * fixed order between listeners.
     */
    private void fireDownloadEvent(long browserId, String suggestedName, String url) {
        DownloadEvent downloadEvent = new DownloadEvent(this, suggestedName, url);
        for (DownloadEventListener listener : downloadListeners) {
            if (listener instanceof DownloadEventAdapter
                    && ((BaseEventAdapter) listener).getBrowserId() == browserId) {

                listener.handle(downloadEvent);
            }
        }
    }
}
