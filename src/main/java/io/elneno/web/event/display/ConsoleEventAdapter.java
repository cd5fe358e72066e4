package io.elneno.web.event.display;

import io.elneno.web.event.BaseEventAdapter;

/**
 * Empty default handler; override handle to react to console messages.
 */
public class ConsoleEventAdapter extends BaseEventAdapter implements ConsoleEventListener {

    @Override
    public void handle(ConsoleEvent event) {
        // nothing to do
    }
}
