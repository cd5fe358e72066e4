/*
 * Callback contract that receives each UpdateDragCursorEvent through its single handle method.
 */
package io.elneno.web.event.render;

import java.util.EventListener;

public interface UpdateDragCursorEventListener extends EventListener {

    void handle(UpdateDragCursorEvent event);
}
