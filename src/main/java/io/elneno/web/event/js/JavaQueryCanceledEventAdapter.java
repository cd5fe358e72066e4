package io.elneno.web.event.js;

import io.elneno.web.event.BaseEventAdapter;

/**
 * Empty default handler; override handle to react to canceled queries.
 */
public class JavaQueryCanceledEventAdapter extends BaseEventAdapter implements JavaQueryCanceledEventListener {

    @Override
    public void handle(JavaQueryCanceledEvent event) {
        // nothing to do
    }
}
