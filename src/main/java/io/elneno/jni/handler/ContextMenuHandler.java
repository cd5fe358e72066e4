/*
 * Turns a native context-menu request into a ContextMenuEvent and hands it to the listeners
 * registered for that browser. runContextMenu receives parallel arrays of command ids and enabled
 * flags. fireContextMenuEvent pairs those arrays index by index into CefMenuItem entries, gives
 * each entry a label from a fixed static table, and delivers one shared event object. The frame id
 * reaches runContextMenu but is not used.
 */
package io.elneno.jni.handler;

import io.elneno.web.event.BaseEventAdapter;
import io.elneno.web.event.menu.ContextMenuEvent;
import io.elneno.web.event.menu.ContextMenuEvent.CefMenuItem;
import io.elneno.web.event.menu.ContextMenuEventAdapter;
import io.elneno.web.event.menu.ContextMenuEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextMenuHandler {
    private static final Logger logger = LoggerFactory.getLogger(ContextMenuHandler.class);

    /**
     * A static table shared by every instance and keyed by command id; a command id missing from
     * it gives the item a null label.
     */
    private static Map<Integer, String> menuItemLabels = new HashMap<>();

    static {
        menuItemLabels.put(-1, "分隔符");
        menuItemLabels.put(100, "后退");
        menuItemLabels.put(101, "前进");
        menuItemLabels.put(110, "撤消");
        menuItemLabels.put(111, "重做");
        menuItemLabels.put(112, "剪切");
        menuItemLabels.put(113, "复制");
        menuItemLabels.put(114, "粘贴");
        menuItemLabels.put(116, "全选");
        menuItemLabels.put(131, "打印");
        menuItemLabels.put(132, "查看源码");
    }

    private Set<ContextMenuEventListener> listeners = new HashSet<>();

    /**
     * menuItemEnabledList must be at least as long as menuItemCommandList, because index i of both
     * arrays is read together; a shorter flag array throws ArrayIndexOutOfBoundsException. An
     * empty command array still fires an event, with an empty item list.
     */
    public void runContextMenu(long browserId, long frameId, int x, int y, int[] menuItemCommandList, boolean[] menuItemEnabledList) {
        logger.debug("cef runContextMenu, browserId:{}, x:{}, y:{}", browserId, x, y);
        this.fireContextMenuEvent(browserId, x, y, menuItemCommandList, menuItemEnabledList);
    }

    public void addContextMenuEventListener(ContextMenuEventListener listener) {
        this.listeners.add(listener);
    }

    public void removeContextMenuEventListener(ContextMenuEventListener listener) {
        this.listeners.remove(listener);
    }

    public void removeAllListeners() {
        this.listeners.clear();
    }

    private void fireContextMenuEvent(long browserId, int x, int y, int[] menuItemCommandList, boolean[] menuItemEnabledList) {
        Point2D point2D = new Point2D(x, y);
        List<CefMenuItem> cefMenuItems = new ArrayList<>();
        for (int i = 0; i < menuItemCommandList.length; i++) {
            CefMenuItem item = new CefMenuItem();
            item.setCommandId(menuItemCommandList[i]);
            item.setLabel(menuItemLabels.get(menuItemCommandList[i]));
            item.setEnabled(menuItemEnabledList[i]);
            cefMenuItems.add(item);
        }
        ContextMenuEvent contextMenuEvent = new ContextMenuEvent(this, point2D, cefMenuItems);
        // Only ContextMenuEventAdapter listeners whose browser id equals the native one receive
        // the event, and every other listener is skipped. HashSet iteration gives no fixed
        // delivery order.
        for (ContextMenuEventListener listener : this.listeners) {
            if (listener instanceof ContextMenuEventAdapter
                    && ((BaseEventAdapter) listener).getBrowserId() == browserId) {

                listener.handle(contextMenuEvent);
            }
        }
    }

}
