package io.elneno.web.event.js;

import io.elneno.web.event.BaseEventAdapter;

/**
 * Empty default handler; override handle to react to queries from the page.
 */
public class JavaQueryEventAdapter extends BaseEventAdapter implements JavaQueryEventListener {

    @Override
    public void handle(JavaQueryEvent event) {
        // nothing to do
    }
}
