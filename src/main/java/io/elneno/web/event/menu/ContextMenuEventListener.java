package io.elneno.web.event.menu;

import java.util.EventListener;

/**
 * Receives ContextMenuEvent instances; ContextMenuEventAdapter gives an empty implementation to
 * extend.
 */
public interface ContextMenuEventListener extends EventListener {

    void handle(ContextMenuEvent event);
}
