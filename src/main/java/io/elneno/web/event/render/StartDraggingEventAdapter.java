/*
 * Empty StartDraggingEventListener that also extends BaseEventAdapter; handle ignores every event
 * passed in.
 */
package io.elneno.web.event.render;

import io.elneno.web.event.BaseEventAdapter;

public class StartDraggingEventAdapter extends BaseEventAdapter implements StartDraggingEventListener {

    @Override
    public void handle(StartDraggingEvent event) {
        // nothing to do
    }
}
