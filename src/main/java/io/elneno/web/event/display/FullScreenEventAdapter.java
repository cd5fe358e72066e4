package io.elneno.web.event.display;

import io.elneno.web.event.BaseEventAdapter;

/**
 * Empty default handler; override handle to react to full-screen mode changes.
 */
public class FullScreenEventAdapter extends BaseEventAdapter implements FullScreenEventListener {

    @Override
    public void handle(FullScreenEvent event) {
        // nothing to do
    }
}
