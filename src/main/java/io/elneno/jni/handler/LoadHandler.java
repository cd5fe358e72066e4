/*
 * Translates native load callbacks into JavaFX Worker.State values for load listeners, and
 * forwards loading-state changes as they arrive. Start, end and error callbacks count only for the
 * main frame; each call asks CefLib.getMainFrame for that frame's id, so subframe loads produce no
 * load events. Listeners are kept in two sets and filtered by browser id through BaseEventAdapter.
 */
package io.elneno.jni.handler;

import io.elneno.jni.CefLib;
import io.elneno.web.event.BaseEventAdapter;
import io.elneno.web.event.load.LoadEvent;
import io.elneno.web.event.load.LoadEventListener;
import io.elneno.web.event.load.LoadingStateChangeEvent;
import io.elneno.web.event.load.LoadingStateChangeEventListener;

import java.util.HashSet;
import java.util.Set;

import javafx.concurrent.Worker.State;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadHandler {
    private static final Logger logger = LoggerFactory.getLogger(LoadHandler.class);

    /**
     * The error code of an aborted load, which is reported as CANCELLED rather than FAILED.
     */
    private static final int ERROR_ABORTED = -3;

    private Set<LoadEventListener> loadListeners = new HashSet<>();
    private Set<LoadingStateChangeEventListener> loadingStateChangeListeners = new HashSet<>();

    /**
     * Not filtered by frame: every callback reaches the matching listeners with its isLoading,
     * canGoBack and canGoForward flags.
     */
    public void onLoadingStateChange(long browserId, boolean isLoading, boolean canGoBack,
            boolean canGoForward) {

        logger.debug("cef onLoadingStateChange, browserId:{}, isLoading:{}, canGoBack:{}, canGoForward:{}",
                browserId, isLoading, canGoBack, canGoForward);

        this.fireLoadingStateChangeEvent(browserId, isLoading, canGoBack, canGoForward);
    }

    public void onLoadStart(long browserId, long frameId) {
        logger.debug("cef onLoadStart, browserId:{}, frameId:{}", browserId, frameId);

        if (frameId == CefLib.getMainFrame(browserId)) {
            this.fireLoadEvent(browserId, State.RUNNING);
        }
    }

    public void onLoadEnd(long browserId, long frameId) {
        logger.debug("cef onLoadEnd, browserId:{}, frameId:{}", browserId, frameId);

        if (frameId == CefLib.getMainFrame(browserId)) {
            this.fireLoadEvent(browserId, State.SUCCEEDED);
        }
    }

    /**
     * For example, a main-frame error of -3 gives CANCELLED, any other code such as -2 gives
     * FAILED, and an error in a subframe gives no event.
     */
    public void onLoadError(long browserId, long frameId, int errorCode) {
        logger.debug("cef onLoadError, browserId:{}, frameId:{}, onLoadError:{}", browserId, frameId, errorCode);

        if (frameId == CefLib.getMainFrame(browserId)) {
            if (errorCode == ERROR_ABORTED) {
                this.fireLoadEvent(browserId, State.CANCELLED);
            } else {
                this.fireLoadEvent(browserId, State.FAILED);
            }
        }
    }

    public void addLoadEventListener(LoadEventListener listener) {
        this.loadListeners.add(listener);
    }

    public void addLoadingStateChangeEventListener(LoadingStateChangeEventListener listener) {
        this.loadingStateChangeListeners.add(listener);
    }

    public void removeLoadEventListener(LoadEventListener listener) {
        this.loadListeners.remove(listener);
    }

    public void removeLoadingStateChangeEventListener(LoadingStateChangeEventListener listener) {
        this.loadingStateChangeListeners.remove(listener);
    }

    public void removeAllListeners() {
        this.loadListeners.clear();
        this.loadingStateChangeListeners.clear();
    }

    /**
     * This checks only for BaseEventAdapter, so any adapter subclass that implements
     * LoadEventListener qualifies, while listeners that are not adapters never get events.
     */
    private void fireLoadEvent(long browserId, State loadedState) {
        LoadEvent loadEvent = new LoadEvent(this, loadedState);
        for (LoadEventListener listener : this.loadListeners) {
            if (listener instanceof BaseEventAdapter
                    && ((BaseEventAdapter) listener).getBrowserId() == browserId) {
                listener.handle(loadEvent);
            }
        }
    }

    private void fireLoadingStateChangeEvent(long browserId, boolean isLoading, boolean canGoBack,
            boolean canGoForward) {
        LoadingStateChangeEvent loadingStateChangeEvent = new LoadingStateChangeEvent(this, isLoading,
                canGoBack, canGoForward);
        for (LoadingStateChangeEventListener listener : this.loadingStateChangeListeners) {
            if (listener instanceof BaseEventAdapter
                    && ((BaseEventAdapter) listener).getBrowserId() == browserId) {
                listener.handle(loadingStateChangeEvent);
            }
        }
    }
}
