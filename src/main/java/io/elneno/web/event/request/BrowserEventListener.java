package io.elneno.web.event.request;

import java.util.EventListener;

/**
 * Receives BrowserEvent instances; BrowserEventAdapter gives an empty implementation to extend.
 */
public interface BrowserEventListener extends EventListener {

    void handle(BrowserEvent event);
}
