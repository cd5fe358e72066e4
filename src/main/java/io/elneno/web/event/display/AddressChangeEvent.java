/*
 * Carries the new address of a page, as a url string fixed at construction, to
 * AddressChangeEventListener handlers.
 */
package io.elneno.web.event.display;

import java.util.EventObject;

public class AddressChangeEvent extends EventObject {

    private String url;

    public AddressChangeEvent(Object source, String url) {
        super(source);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
