package io.elneno.web.event.display;

import io.elneno.web.event.BaseEventAdapter;

/**
 * Empty default handler; override handle to react to address changes.
 */
public class AddressChangeEventAdapter extends BaseEventAdapter implements AddressChangeEventListener {

    @Override
    public void handle(AddressChangeEvent event) {
        // nothing to do
    }
}
