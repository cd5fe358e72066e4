/*
 * Callback contract that receives each StartDraggingEvent through its single handle method.
 */
package io.elneno.web.event.render;

import java.util.EventListener;

public interface StartDraggingEventListener extends EventListener {

    void handle(StartDraggingEvent event);
}
