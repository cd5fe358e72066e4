package io.elneno.web.event.display;

import java.util.EventListener;

/**
 * Receives FullScreenEvent instances; FullScreenEventAdapter gives an empty implementation to extend.
 */
public interface FullScreenEventListener extends EventListener {

    void handle(FullScreenEvent event);
}
