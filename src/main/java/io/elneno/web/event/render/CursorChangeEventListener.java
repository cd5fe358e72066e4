/*
 * Callback contract that receives each CursorChangeEvent through its single handle method.
 */
package io.elneno.web.event.render;

import java.util.EventListener;

public interface CursorChangeEventListener extends EventListener {

    void handle(CursorChangeEvent event);
}
