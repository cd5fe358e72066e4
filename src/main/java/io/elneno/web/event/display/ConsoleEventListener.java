package io.elneno.web.event.display;

import java.util.EventListener;

/**
 * Receives ConsoleEvent instances; ConsoleEventAdapter gives an empty implementation to extend.
 */
public interface ConsoleEventListener extends EventListener {

    void handle(ConsoleEvent event);
}
