/*
 * Carries an int of allowed operations with its source, stored as given with no validation and
 * replaceable through the setter.
 */
package io.elneno.web.event.render;

import java.util.EventObject;

public class StartDraggingEvent extends EventObject {

    private int allowedOps;

    public StartDraggingEvent(Object source, int allowedOps) {
        super(source);
        this.allowedOps = allowedOps;
    }

    public int getAllowedOps() {
        return allowedOps;
    }

    public void setAllowedOps(int allowedOps) {
        this.allowedOps = allowedOps;
    }
}
