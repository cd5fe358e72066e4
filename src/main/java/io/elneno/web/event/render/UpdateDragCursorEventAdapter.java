/*
 * Empty UpdateDragCursorEventListener that also extends BaseEventAdapter; handle ignores every
 * event passed in.
 */
package io.elneno.web.event.render;

import io.elneno.web.event.BaseEventAdapter;

public class UpdateDragCursorEventAdapter extends BaseEventAdapter implements UpdateDragCursorEventListener {

    @Override
    public void handle(UpdateDragCursorEvent event) {
        // nothing to do
    }
}
