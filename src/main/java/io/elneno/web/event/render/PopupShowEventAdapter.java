/*
 * Empty PopupShowEventListener that also extends BaseEventAdapter; handle ignores every event.
 */
package io.elneno.web.event.render;

import io.elneno.web.event.BaseEventAdapter;

public class PopupShowEventAdapter extends BaseEventAdapter implements PopupShowEventListener {

    @Override
    public void handle(PopupShowEvent event) {
        // nothing to do
    }
}
