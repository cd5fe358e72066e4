/*
 * Decides whether a navigation is taken over by Java. onBeforeBrowse wraps the URL in a
 * BrowserEvent and offers it to matching listeners in turn. It stops at the first one that
 * consumes the event and returns whether any did. Listeners come from a set maintained by the add
 * and remove methods.
 */
package io.elneno.jni.handler;

import io.elneno.web.event.BaseEventAdapter;
import io.elneno.web.event.request.BrowserEvent;
import io.elneno.web.event.request.BrowserEventAdapter;
import io.elneno.web.event.request.BrowserEventListener;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestHandler {
  private static final Logger logger = LoggerFactory.getLogger(RequestHandler.class);

  private Set<BrowserEventListener> browserEventListeners = new HashSet<>();

  /**
   * Returns true only when a listener consumed the event; with no matching listener it returns
   * false. frameId is logged but not used for matching.
   */
  public boolean onBeforeBrowse(long browserId, long frameId, String url) {
    logger.debug("cef OnBeforeBrowse, browserId:{}, frameId:{}, url:{}", browserId, frameId, url);
    return dispatchBeforeBrowse(browserId, frameId, url);
  }

  public void addBrowserEventListener(BrowserEventListener l) {
    browserEventListeners.add(l);
  }

  public void removeBrowserEventListener(BrowserEventListener l) {
    browserEventListeners.remove(l);
  }

  public void removeAllListeners() {
    browserEventListeners.clear();
  }

  private boolean dispatchBeforeBrowse(long browserId, long frameId, String url) {
    BrowserEvent event = new BrowserEvent(this, url);
    boolean consumed = false;
    for (BrowserEventListener l : browserEventListeners) {
      // A listener must be a BrowserEventAdapter whose browser id equals the callback's; any other
      // listener is skipped.
      if (!(l instanceof BrowserEventAdapter)) {
        continue;
      }

      if (((BaseEventAdapter)l).getBrowserId() != browserId) {
        continue;
      }

      l.handle(event);
      if (event.isConsumed()) {
        consumed = true;
        break;
      }
    }
    return consumed;
  }

}
