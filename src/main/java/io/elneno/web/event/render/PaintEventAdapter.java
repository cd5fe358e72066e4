package io.elneno.web.event.render;

import io.elneno.web.event.BaseEventAdapter;

/**
 * Empty default handler; override handle to react to paint events.
 */
public class PaintEventAdapter extends BaseEventAdapter implements PaintEventListener {

    @Override
    public void handle(PaintEvent event) {
        // nothing to do
    }
}
