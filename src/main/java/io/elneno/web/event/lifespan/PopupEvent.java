/*
 * Carries a popup request's window-open disposition and url. A listener that calls consume marks
 * it handled: the popup test expects the view to stay on its page after a consumed popup, and to
 * navigate to the url of an unconsumed one.
 */
package io.elneno.web.event.lifespan;

import java.util.EventObject;

public class PopupEvent extends EventObject {

    private int windowOpenDisposition;
    private String url;
    private boolean consumed;

    public PopupEvent(Object source, int windowOpenDisposition, String url) {
        super(source);
        this.windowOpenDisposition = windowOpenDisposition;
        this.url = url;
    }

    public int getWindowOpenDisposition() {
        return windowOpenDisposition;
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
