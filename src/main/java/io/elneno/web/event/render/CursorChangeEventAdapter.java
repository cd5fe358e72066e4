/*
 * Empty CursorChangeEventListener that also extends BaseEventAdapter; handle ignores every event
 * passed in.
 */
package io.elneno.web.event.render;

import io.elneno.web.event.BaseEventAdapter;

public class CursorChangeEventAdapter extends BaseEventAdapter implements CursorChangeEventListener {

    @Override
    public void handle(CursorChangeEvent event) {
        // nothing to do
    }
}
