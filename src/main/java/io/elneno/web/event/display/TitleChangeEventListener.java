package io.elneno.web.event.display;

import java.util.EventListener;

/**
 * Receives TitleChangeEvent instances; TitleChangeEventAdapter gives an empty implementation to extend.
 */
public interface TitleChangeEventListener extends EventListener {

    void handle(TitleChangeEvent event);
}
