/*
 * Unit tests that call the handlers' callbacks directly, with no browser running. They check that
 * a callback reaches only listeners with its browser id, that onBeforeBrowse returns true only
 * when a listener consumes the event, and that runContextMenu turns parallel arrays of command ids
 * and enabled flags into labeled menu items.
 */
package io.elneno.jni.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.elneno.web.event.display.TitleChangeEvent;
import io.elneno.web.event.display.TitleChangeEventAdapter;
import io.elneno.web.event.menu.ContextMenuEvent;
import io.elneno.web.event.menu.ContextMenuEventAdapter;
import io.elneno.web.event.request.BrowserEvent;
import io.elneno.web.event.request.BrowserEventAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HandlersTest {

    @Test
    void callbackReachesOnlyListenersOfItsBrowser() {
        DisplayHandler handler = new DisplayHandler();
        List<String> seen = new ArrayList<>();
        // Two listeners are registered, one for browser 1 and one for browser 2, each recording
        // its own id with the title.
        for (long id = 1; id <= 2; id++) {
            long browserId = id;
            TitleChangeEventAdapter listener = new TitleChangeEventAdapter() {
                @Override
                public void handle(TitleChangeEvent event) {
                    seen.add(browserId + ":" + event.getTitle());
                }
            };
            listener.setBrowserId(browserId);
            handler.addTitleChangeEventListener(listener);
        }
        handler.onTitleChange(2, "second");
        // Only the browser 2 listener runs, so exactly one entry is recorded.
        assertEquals(List.of("2:second"), seen);
    }

    @Test
    void beforeBrowseCancelsOnlyWhenConsumed() {
        RequestHandler handler = new RequestHandler();
        // With no listener registered, nothing can consume the event, so the navigation is not
        // cancelled.
        assertFalse(handler.onBeforeBrowse(1, 1, "http://a/"));
        BrowserEventAdapter listener = new BrowserEventAdapter() {
            @Override
            public void handle(BrowserEvent event) {
                if (event.getUrl().contains("blocked")) {
                    event.consume();
                }
            }
        };
        listener.setBrowserId(1);
        handler.addBrowserEventListener(listener);
        // The listener is called but consumes only urls containing "blocked", so this plain url
        // still passes.
        assertFalse(handler.onBeforeBrowse(1, 1, "http://a/"));
        assertTrue(handler.onBeforeBrowse(1, 1, "http://a/blocked"));
        // A blocked url for browser 2 passes, because the only listener belongs to browser 1.
        assertFalse(handler.onBeforeBrowse(2, 1, "http://a/blocked"));
    }

    @Test
    void contextMenuItemsGetLabelsAndEnabledFlags() {
        ContextMenuHandler handler = new ContextMenuHandler();
        List<ContextMenuEvent> events = new ArrayList<>();
        ContextMenuEventAdapter listener = new ContextMenuEventAdapter() {
            @Override
            public void handle(ContextMenuEvent event) {
                events.add(event);
            }
        };
        listener.setBrowserId(1);
        handler.addContextMenuEventListener(listener);
        // Arguments are browser 1, then 1, x 5 and y 6, then the command ids and their enabled
        // flags by index: 100 enabled, 101 disabled, -1 disabled, 999 enabled.
        handler.runContextMenu(1, 1, 5, 6, new int[]{100, 101, -1, 999}, new boolean[]{true, false, false, true});

        List<ContextMenuEvent.CefMenuItem> items = events.get(0).getMenuItemList();
        assertEquals(5, events.get(0).getCoordinate().getX());
        assertEquals("后退", items.get(0).getLabel());
        assertTrue(items.get(0).isEnabled());
        assertEquals("前进", items.get(1).getLabel());
        assertFalse(items.get(1).isEnabled());
        assertEquals("分隔符", items.get(2).getLabel());
        // Id 999 gets no label at all, while -1 gets the separator label.
        assertNull(items.get(3).getLabel());
    }
}
