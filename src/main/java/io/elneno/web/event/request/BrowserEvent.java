/*
 * Carries the url of a navigation about to start; consume sets a flag that
 * RequestHandler.onBeforeBrowse returns as true, which HandlersTest treats as cancelling it.
 */
package io.elneno.web.event.request;

import java.util.EventObject;

public class BrowserEvent extends EventObject {

    private String url;
    private boolean consumed;

    public BrowserEvent(Object source, String url) {
        super(source);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
