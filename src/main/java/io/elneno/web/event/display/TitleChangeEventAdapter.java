package io.elneno.web.event.display;

import io.elneno.web.event.BaseEventAdapter;

/**
 * Empty default handler; override handle to react to title changes.
 */
public class TitleChangeEventAdapter extends BaseEventAdapter implements TitleChangeEventListener {

    @Override
    public void handle(TitleChangeEvent event) {
        // nothing to do
    }
}
