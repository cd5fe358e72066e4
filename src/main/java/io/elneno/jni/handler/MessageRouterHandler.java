/*
 * Turns native query and query-cancel callbacks into JavaQueryEvent and JavaQueryCanceledEvent
 * objects and hands them to listeners held in two sets, which the add, remove and
 * removeAllListeners methods maintain. A listener is reached only if it is a BaseEventAdapter
 * whose browser id equals the callback's. A query stops at the first listener that consumes it,
 * and an unconsumed query is answered through CefLib as a failure. A cancellation reaches every
 * matching listener.
 */
package io.elneno.jni.handler;

import io.elneno.jni.CefLib;
import io.elneno.web.event.BaseEventAdapter;
import io.elneno.web.event.js.JavaQueryCanceledEvent;
import io.elneno.web.event.js.JavaQueryCanceledEventListener;
import io.elneno.web.event.js.JavaQueryEvent;
import io.elneno.web.event.js.JavaQueryEventListener;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageRouterHandler {

  private static final Logger logger = LoggerFactory.getLogger(MessageRouterHandler.class);

  /**
   * Being a HashSet, adding the same listener twice keeps one entry, and iteration order is not
   * registration order, so which matching listener sees a query first is unspecified.
   */
  private Set<JavaQueryEventListener> queryListeners = new HashSet<JavaQueryEventListener>();

  private Set<JavaQueryCanceledEventListener> queryCanceledListeners = new HashSet<JavaQueryCanceledEventListener>();

  /**
   * frameId is only logged; dispatch goes by browserId alone.
   */
  public void onQuery(long browserId, long frameId, final long queryId, final String request) {
    logger.debug("cef onQuery, browserId:{}, frameId:{}, queryId:{}, request:{}", browserId, frameId, queryId, request);
    dispatchQuery(browserId, queryId, request);
  }

  public void onQueryCanceled(long browserId, long frameId, long queryId) {
    logger.debug("cef onQueryCanceled, browserId:{}, frameId:{}, queryId:{}", browserId, frameId, queryId);
    dispatchQueryCanceled(browserId, queryId);
  }

  public void addJavaQueryEventListener(JavaQueryEventListener listener) {
    queryListeners.add(listener);
  }

  public void addJavaQueryCanceledEventListener(JavaQueryCanceledEventListener listener) {
    queryCanceledListeners.add(listener);
  }

  public void removeJavaQueryEventListener(JavaQueryEventListener listener) {
    queryListeners.remove(listener);
  }

  public void removeJavaQueryCanceledEventListener(JavaQueryCanceledEventListener listener) {
    queryCanceledListeners.remove(listener);
  }

  public void removeAllListeners() {
    queryListeners.clear();
    queryCanceledListeners.clear();
  }

  private void dispatchQuery(long browserId, long queryId, String request) {
    JavaQueryEvent event = new JavaQueryEvent(this, queryId, request);
    boolean consumed = false;
    for (JavaQueryEventListener listener : queryListeners) {
      if (!(listener instanceof BaseEventAdapter)) {
        continue;
      }

      if (((BaseEventAdapter)listener).getBrowserId() != browserId) {
        continue;
      }

      listener.handle(event);
      if (event.isConsumed()) {
        consumed = true;
        break;
      }
    }
    // Reached when no listener matched or none consumed the event; the query then gets a failure
    // reply with code -1 and a message that includes the request text.
    if (!consumed) {
      CefLib.javaQueryFailure(queryId, -1, "没有找到对应处理程序, request:" + request);
    }
  }

  private void dispatchQueryCanceled(long browserId, long queryId) {
    JavaQueryCanceledEvent event = new JavaQueryCanceledEvent(this, queryId);
    // There is no consume check here, so every matching listener is told of the cancellation.
    for (JavaQueryCanceledEventListener listener : queryCanceledListeners) {
      if (!(listener instanceof BaseEventAdapter)) {
        continue;
      }

      if (((BaseEventAdapter)listener).getBrowserId() != browserId) {
        continue;
      }
      listener.handle(event);
    }
  }
}
