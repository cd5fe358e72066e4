package io.elneno.web.event.js;

import java.util.EventListener;

/**
 * Receives JavaQueryEvent instances; JavaQueryEventAdapter gives an empty implementation to extend.
 */
public interface JavaQueryEventListener extends EventListener {

    void handle(JavaQueryEvent event);
}
