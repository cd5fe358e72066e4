/*
 * Empty LoadingStateChangeEventListener that also extends BaseEventAdapter; handle discards every
 * event, so a subclass overrides only what it uses.
 */
package io.elneno.web.event.load;

import io.elneno.web.event.BaseEventAdapter;

public class LoadingStateChangeEventAdapter extends BaseEventAdapter implements LoadingStateChangeEventListener {

    @Override
    public void handle(LoadingStateChangeEvent event) {
        // nothing to do
    }
}
