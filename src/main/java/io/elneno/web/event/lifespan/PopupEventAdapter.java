package io.elneno.web.event.lifespan;

import io.elneno.web.event.BaseEventAdapter;

/**
 * Empty default handler; override handle to react to popups.
 */
public class PopupEventAdapter extends BaseEventAdapter implements PopupEventListener {

    @Override
    public void handle(PopupEvent event) {
        // nothing to do
    }
}
