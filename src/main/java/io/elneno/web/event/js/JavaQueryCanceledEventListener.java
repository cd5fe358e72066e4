package io.elneno.web.event.js;

import java.util.EventListener;

/**
 * Receives JavaQueryCanceledEvent instances; JavaQueryCanceledEventAdapter gives an empty implementation to extend.
 */
public interface JavaQueryCanceledEventListener extends EventListener {

    void handle(JavaQueryCanceledEvent event);
}
