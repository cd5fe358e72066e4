/*
 * Callback contract that receives each LoadEvent through its single handle method.
 */
package io.elneno.web.event.load;

import java.util.EventListener;

public interface LoadEventListener extends EventListener {

    void handle(LoadEvent event);
}
