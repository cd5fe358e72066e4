package io.elneno.web.event.menu;

import io.elneno.web.event.BaseEventAdapter;

/**
 * Empty default handler; override handle to react to context menu events.
 */
public class ContextMenuEventAdapter extends BaseEventAdapter implements ContextMenuEventListener {

    @Override
    public void handle(ContextMenuEvent event) {
        // nothing to do
    }
}
