/*
 * Turns native rendering callbacks (paint, popup visibility, cursor changes, drag start and
 * drag-cursor updates) into event objects for listeners filtered by browser id. Each callback logs
 * and then calls its private dispatch method. Only listeners that are BaseEventAdapter instances
 * with a matching browser id are reached. Integer cursor and drag codes become JavaFX Cursor
 * values before dispatch. A paint goes to only the first matching listener, while the other events
 * go to every matching listener.
 */
package io.elneno.jni.handler;

import com.sun.javafx.geom.Rectangle;

import io.elneno.util.CustomCursor;
import io.elneno.web.event.BaseEventAdapter;
import io.elneno.web.event.render.CursorChangeEvent;
import io.elneno.web.event.render.CursorChangeEventListener;
import io.elneno.web.event.render.PaintEvent;
import io.elneno.web.event.render.PaintEventListener;
import io.elneno.web.event.render.PopupShowEvent;
import io.elneno.web.event.render.PopupShowEventListener;
import io.elneno.web.event.render.StartDraggingEvent;
import io.elneno.web.event.render.StartDraggingEventListener;
import io.elneno.web.event.render.UpdateDragCursorEvent;
import io.elneno.web.event.render.UpdateDragCursorEventListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Cursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderHandler {
  private static final Logger logger = LoggerFactory.getLogger(RenderHandler.class);

  /**
   * Static and shared by all instances; filled once in the static block below. Integer cursor
   * codes that have no entry here (5, for example) fall back to Cursor.DEFAULT in
   * dispatchCursorChange.
   */
  private static final Map<Integer, Cursor> cursorMap = new HashMap<>();
  /**
   * Each set keeps one entry per distinct listener, and its iteration order is not registration
   * order.
   */
  private Set<PaintEventListener> paintListeners = new HashSet<>();
  private Set<PopupShowEventListener> popupShowListeners = new HashSet<>();
  private Set<CursorChangeEventListener> cursorChangeListeners = new HashSet<>();
  private Set<StartDraggingEventListener> startDraggingListeners = new HashSet<>();
  private Set<UpdateDragCursorEventListener> updateDragCursorListeners = new HashSet<>();

  static {
    cursorMap.put(0, Cursor.DEFAULT);
    cursorMap.put(1, Cursor.CROSSHAIR);
    cursorMap.put(2, Cursor.HAND);
    cursorMap.put(3, Cursor.TEXT);
    cursorMap.put(4, Cursor.WAIT);
    cursorMap.put(6, Cursor.E_RESIZE);
    cursorMap.put(7, Cursor.N_RESIZE);
    cursorMap.put(8, Cursor.NE_RESIZE);
    cursorMap.put(9, Cursor.NW_RESIZE);
    cursorMap.put(10, Cursor.S_RESIZE);
    cursorMap.put(11, Cursor.SE_RESIZE);
    cursorMap.put(12, Cursor.SW_RESIZE);
    cursorMap.put(13, Cursor.W_RESIZE);
    cursorMap.put(29, Cursor.MOVE);
    cursorMap.put(34, Cursor.WAIT);
    cursorMap.put(37, Cursor.NONE);
    cursorMap.put(41, Cursor.CLOSED_HAND);
  }

  /**
   * dirtyRectArray holds flat groups of four ints, x, y, width and height, one group per dirty
   * rectangle.
   */
  public void onPaint(
      long browserId, 
      boolean isPopup,
      int width, 
      int height,
      ByteBuffer buffer,
      int[] dirtyRectArray) {

    logger.debug("cef onPaint, browserId:{}, isPopup:{}, width:{}, height:{}", browserId, isPopup, width, height);
    dispatchPaint(browserId, isPopup, width, height, buffer, dirtyRectArray);
  }

  public void onPopupShow(long browserId, boolean isShow) {
    logger.debug("cef onPopupShow, browserId:{}, isShow:{}", browserId, isShow);
    dispatchPopupShow(browserId, isShow);
  }

  public void onCursorChange(long browserId, int cursorType) {
    logger.debug("cef onCursorChange, browserId:{}, cursorType:{}", browserId, cursorType);
    dispatchCursorChange(browserId, cursorType);
  }

  public void onStartDragging(long browserId, int allowedOps) {
    logger.debug("cef onStartDragging, browserId:{}, allowedOps:{}", browserId, allowedOps);
    dispatchStartDragging(browserId, allowedOps);
  }

  public void onUpdateDragCursor(long browserId, int dragOperation) {
    logger.debug("cef onUpdateDragCursor, browserId:{}, dragOperation:{}", browserId, dragOperation);
    dispatchUpdateDragCursor(browserId, dragOperation);
  }

  public void addPaintEventListener(PaintEventListener listener) {
    paintListeners.add(listener);
  }

  public void addPopupShowEventListener(PopupShowEventListener listener) {
    popupShowListeners.add(listener);
  }

  public void addStartDraggingEventListener(StartDraggingEventListener listener) {
    startDraggingListeners.add(listener);
  }

  public void addCursorChangeEventListener(CursorChangeEventListener listener) {
    cursorChangeListeners.add(listener);
  }

  public void addUpdateDragCursorEventListener(UpdateDragCursorEventListener listener) {
    updateDragCursorListeners.add(listener);
  }

  public void removePaintEventListener(PaintEventListener listener) {
    paintListeners.remove(listener);
  }

  public void removePopupShowEventListener(PopupShowEventListener listener) {
    popupShowListeners.remove(listener);
  }

  public void removeStartDraggingEventListener(StartDraggingEventListener listener) {
    startDraggingListeners.remove(listener);
  }

  public void removeCursorChangeEventListener(CursorChangeEventListener listener) {
    cursorChangeListeners.remove(listener);
  }

  public void removeUpdateDragCursorEventListener(UpdateDragCursorEventListener listener) {
    updateDragCursorListeners.remove(listener);
  }

  public void removeAllListeners() {
    paintListeners.clear();
    popupShowListeners.clear();
    cursorChangeListeners.clear();
    startDraggingListeners.clear();
    updateDragCursorListeners.clear();
  }

  private void dispatchPaint(
      long browserId, 
      boolean isPopup, 
      int width,
      int height, 
      ByteBuffer buf,
      int[] dirtyRectArray) {
    // Integer division drops any trailing values that do not fill a group of four; an array
    // shorter than four yields size 0 and the paint is dropped without notifying anyone.
    int size = dirtyRectArray.length / 4;
    if (size < 1) {
      return;
    }
    // Every group is converted to a Rectangle, although only the first one is passed on below.
    List<Rectangle> dirtyRects = new ArrayList<Rectangle>(size);
    for (int i = 0; i < size; i++) {
      Rectangle dirtyRect = new Rectangle();
      dirtyRect.x = dirtyRectArray[i * 4 + 0];
      dirtyRect.y = dirtyRectArray[i * 4 + 1];
      dirtyRect.width = dirtyRectArray[i * 4 + 2];
      dirtyRect.height = dirtyRectArray[i * 4 + 3];
      dirtyRects.add(dirtyRect);
    }
    // Several dirty regions are logged as a warning and are not merged or forwarded; only the
    // first one is used.
    if (size > 1) {
      logger.warn("有多个脏数据区, size={}", size);
    }
    // Example: for {10, 20, 0, 5} the first rectangle has width 0, so no PaintEvent is built and
    // no listener is called.
    Rectangle r = dirtyRects.get(0);
    if (r.width == 0 || r.height == 0) {
      return;
    }

    PaintEvent event = new PaintEvent(this, isPopup, width, height, buf, dirtyRects.get(0));
    // The guard skips building the pretty string when debug logging is off.
    if (logger.isDebugEnabled()) {
      logger.debug(event.toPrettyString());
    }
    // The break delivers the frame to only the first matching listener in set order; any other
    // listener for the same browser receives nothing.
    for (PaintEventListener listener : paintListeners) {
      if (listener instanceof BaseEventAdapter &&
          ((BaseEventAdapter) listener).getBrowserId() == browserId) {
        listener.handle(event);
        break;
      }
    }
  }

  private void dispatchPopupShow(long browserId, boolean isShow) {
    PopupShowEvent event = new PopupShowEvent(this, isShow);
    // Unlike paint, popup, drag-start, drag-cursor and cursor-change events go to every matching
    // listener, with no consume check.
    for (PopupShowEventListener listener : popupShowListeners) {
      if (listener instanceof BaseEventAdapter &&
          ((BaseEventAdapter) listener).getBrowserId() == browserId) {
        listener.handle(event);
      }
    }
  }

  private void dispatchStartDragging(long browserId, int allowedOps) {
    StartDraggingEvent event = new StartDraggingEvent(this, allowedOps);
    for (StartDraggingEventListener listener : startDraggingListeners) {
      if (listener instanceof BaseEventAdapter &&
          ((BaseEventAdapter) listener).getBrowserId() == browserId) {
        listener.handle(event);
      }
    }
  }

  private void dispatchUpdateDragCursor(long browserId, int dragOperation) {
    Cursor cursor = null;
    // Example trace: dragOperation 0 gives Cursor.NONE, 1 gives CustomCursor.COPY, 2 gives
    // CustomCursor.LINK, and any other value, such as 4 or -1, gives Cursor.DEFAULT.
    switch (dragOperation) {
      case 0:
        cursor = Cursor.NONE;
        break;
      case 1:
        cursor = CustomCursor.COPY;
        break;
      case 2:
        cursor = CustomCursor.LINK;
        break;
      default:
        cursor = Cursor.DEFAULT;
        break;
    }
    UpdateDragCursorEvent event = new UpdateDragCursorEvent(this, cursor);
    for (UpdateDragCursorEventListener listener : updateDragCursorListeners) {
      if (listener instanceof BaseEventAdapter &&
          ((BaseEventAdapter) listener).getBrowserId() == browserId) {
        listener.handle(event);
      }
    }
  }

  private void dispatchCursorChange(long browserId, int cursorType) {
    // getOrDefault means an unknown or unmapped code never produces a null cursor.
    Cursor cursor = cursorMap.getOrDefault(cursorType, Cursor.DEFAULT);
    CursorChangeEvent event = new CursorChangeEvent(this, cursor);
    for (CursorChangeEventListener listener : cursorChangeListeners) {
      if (listener instanceof BaseEventAdapter &&
          ((BaseEventAdapter) listener).getBrowserId() == browserId) {
        listener.handle(event);
      }
    }
  }
}
