package io.elneno.web.event.request;

import io.elneno.web.event.BaseEventAdapter;

/**
 * Empty default handler; override handle to react to navigations.
 */
public class BrowserEventAdapter extends BaseEventAdapter implements BrowserEventListener {

    @Override
    public void handle(BrowserEvent event) {
        // nothing to do
    }
}
