/*
 * Empty LoadEventListener that also extends BaseEventAdapter; handle ignores every event, so a
 * subclass overrides only what it uses.
 */
package io.elneno.web.event.load;

import io.elneno.web.event.BaseEventAdapter;

public class LoadEventAdapter extends BaseEventAdapter implements LoadEventListener {

    @Override
    public void handle(LoadEvent event) {
        // nothing to do
    }
}
