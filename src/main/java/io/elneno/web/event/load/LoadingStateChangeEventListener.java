/*
 * Callback contract that receives each LoadingStateChangeEvent through its single handle method.
 */
package io.elneno.web.event.load;

import java.util.EventListener;

public interface LoadingStateChangeEventListener extends EventListener {

    void handle(LoadingStateChangeEvent event);
}
