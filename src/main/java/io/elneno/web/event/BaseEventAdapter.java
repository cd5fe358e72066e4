package io.elneno.web.event;

/**
 * Tags a listener with the browser it belongs to; the handlers pass a callback only to the
 * listeners whose browser id matches the callback's.
 */
public abstract class BaseEventAdapter {

    private long browserId;

    public long getBrowserId() {
        return browserId;
    }

    public void setBrowserId(long browserId) {
        this.browserId = browserId;
    }
}
