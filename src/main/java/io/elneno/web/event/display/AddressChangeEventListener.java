package io.elneno.web.event.display;

import java.util.EventListener;

/**
 * Receives AddressChangeEvent instances; AddressChangeEventAdapter gives an empty implementation to extend.
 */
public interface AddressChangeEventListener extends EventListener {

    void handle(AddressChangeEvent event);
}
