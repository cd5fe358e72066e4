/*
 * Callback contract that receives each PopupShowEvent through its single handle method.
 */
package io.elneno.web.event.render;

import java.util.EventListener;

public interface PopupShowEventListener extends EventListener {

    void handle(PopupShowEvent event);
}
