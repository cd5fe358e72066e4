/*
 * Reports a change of full-screen mode: true on entering and false on leaving, as the full-screen
 * test expects.
 */
package io.elneno.web.event.display;

import java.util.EventObject;

public class FullScreenEvent extends EventObject {

    private boolean fullScreen;

    public FullScreenEvent(Object source, boolean fullScreen) {
        super(source);
        this.fullScreen = fullScreen;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }
}
