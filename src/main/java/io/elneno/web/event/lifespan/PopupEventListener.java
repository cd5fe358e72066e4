package io.elneno.web.event.lifespan;

import java.util.EventListener;

/**
 * Receives PopupEvent instances; PopupEventAdapter gives an empty implementation to extend.
 */
public interface PopupEventListener extends EventListener {

    void handle(PopupEvent event);
}
