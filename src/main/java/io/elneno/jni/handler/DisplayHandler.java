/*
 * Receives four kinds of native display callbacks (console message, address change, title change
 * and full-screen toggle), logs each one and republishes it as an event object. Each kind has its
 * own listener set with add and remove methods, and removeAllListeners empties all four. A fire
 * method builds one event per callback and hands it only to listeners that are the matching
 * adapter type and carry the same browser id, so one handler can serve several browsers.
 */
package io.elneno.jni.handler;

import io.elneno.web.event.BaseEventAdapter;
import io.elneno.web.event.display.AddressChangeEvent;
import io.elneno.web.event.display.AddressChangeEventAdapter;
import io.elneno.web.event.display.AddressChangeEventListener;
import io.elneno.web.event.display.ConsoleEvent;
import io.elneno.web.event.display.ConsoleEventAdapter;
import io.elneno.web.event.display.ConsoleEventListener;
import io.elneno.web.event.display.FullScreenEvent;
import io.elneno.web.event.display.FullScreenEventAdapter;
import io.elneno.web.event.display.FullScreenEventListener;
import io.elneno.web.event.display.TitleChangeEvent;
import io.elneno.web.event.display.TitleChangeEventAdapter;
import io.elneno.web.event.display.TitleChangeEventListener;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayHandler {
    private static final Logger logger = LoggerFactory.getLogger(DisplayHandler.class);

    /**
     * Each event kind has its own set. Because these are HashSets, adding the same listener twice
     * registers it once, and delivery order is not fixed.
     */
    private Set<ConsoleEventListener> consoleListeners = new HashSet<>();
    private Set<AddressChangeEventListener> addressChangeListeners = new HashSet<>();
    private Set<TitleChangeEventListener> titleChangeListeners = new HashSet<>();
    private Set<FullScreenEventListener> fullScreenListeners = new HashSet<>();

    /**
     * source is logged but not passed on, because ConsoleEvent carries only level, message and
     * line.
     */
    public void onConsoleMessage(long browserId, int level, String message, String source, int line) {
        logger.debug("cef onConsoleMessage, browserId:{}, level:{}, message:{}, source:{}, line:{}", browserId, level, message, source, line);
        this.fireConsoleEvent(browserId, level, message, line);
    }

    /**
     * frameId is dropped, so address changes from every frame reach the listeners in the same way.
     */
    public void onAddressChange(long browserId, long frameId, String url) {
        logger.debug("cef onAddressChange, browserId:{}, url:{}", browserId, url);
        this.fireAddressChangeEvent(browserId, url);
    }

    public void onTitleChange(long browserId, String title) {
        logger.debug("cef onTitleChange, browserId:{}, title:{}", browserId, title);
        this.fireTitleChangeEvent(browserId, title);
    }

    /**
     * The flag goes into FullScreenEvent unchanged.
     */
    public void onFullScreenModeChange(long browserId, boolean fullscreen) {
        logger.debug("cef onFullScreenModeChange, browserId:{}, isFullScreen:{}", browserId, fullscreen);
        this.fireFullScreenEvent(browserId, fullscreen);
    }

    public void addConsoleEventListener(ConsoleEventListener listener) {
        this.consoleListeners.add(listener);
    }

    public void removeConsoleEventListener(ConsoleEventListener listener) {
        this.consoleListeners.remove(listener);
    }

    public void addAddressChangeEventListener(AddressChangeEventListener listener) {
        this.addressChangeListeners.add(listener);
    }

    public void removeAddressChangeEventListener(AddressChangeEventListener listener) {
        this.addressChangeListeners.remove(listener);
    }

    public void addTitleChangeEventListener(TitleChangeEventListener listener) {
        this.titleChangeListeners.add(listener);
    }

    public void removeTitleChangeEventListener(TitleChangeEventListener listener) {
        this.titleChangeListeners.remove(listener);
    }

    public void addFullScreenEventListener(FullScreenEventListener listener) {
        this.fullScreenListeners.add(listener);
    }

    public void removeFullScreenEventListener(FullScreenEventListener listener) {
        this.fullScreenListeners.remove(listener);
    }

    public void removeAllListeners() {
        this.consoleListeners.clear();
        this.addressChangeListeners.clear();
        this.titleChangeListeners.clear();
        this.fullScreenListeners.clear();
    }

    /**
     * A listener that implements ConsoleEventListener but is not a ConsoleEventAdapter never
     * receives events here. For example, a callback for browser 7 reaches an adapter bound to 7
     * and skips one bound to 8.
     */
    private void fireConsoleEvent(long browserId, int level, String message, int line) {
        ConsoleEvent consoleEvent = new ConsoleEvent(this, level, message, line);
        for (ConsoleEventListener listener : consoleListeners) {
            if (listener instanceof ConsoleEventAdapter
                    && ((BaseEventAdapter) listener).getBrowserId() == browserId) {

                listener.handle(consoleEvent);
            }
        }
    }

    private void fireAddressChangeEvent(long browserId, String url) {
        AddressChangeEvent addressChangeEvent = new AddressChangeEvent(this, url);
        for (AddressChangeEventListener listener : addressChangeListeners) {
            if (listener instanceof AddressChangeEventAdapter
                    && ((BaseEventAdapter) listener).getBrowserId() == browserId) {

                listener.handle(addressChangeEvent);
            }
        }
    }

    private void fireTitleChangeEvent(long browserId, String title) {
        TitleChangeEvent titleChangeEvent = new TitleChangeEvent(this, title);
        for (TitleChangeEventListener listener : titleChangeListeners) {
            if (listener instanceof TitleChangeEventAdapter
                    && ((BaseEventAdapter) listener).getBrowserId() == browserId) {

                listener.handle(titleChangeEvent);
            }
        }
    }

    /**
     * Uses the same filtering as the other fire methods; the event is still built once when no
     * listener matches.
     */
    private void fireFullScreenEvent(long browserId, boolean isFullScreen) {
        FullScreenEvent fullScreenEvent = new FullScreenEvent(this, isFullScreen);
        for (FullScreenEventListener listener : fullScreenListeners) {
            if (listener instanceof FullScreenEventAdapter
                    && ((BaseEventAdapter) listener).getBrowserId() == browserId) {

                listener.handle(fullScreenEvent);
            }
        }
    }
}
