package io.elneno.web.event.render;

import java.util.EventListener;

/**
 * Receives PaintEvent instances; PaintEventAdapter gives an empty implementation to extend.
 */
public interface PaintEventListener extends EventListener {

    void handle(PaintEvent event);
}
