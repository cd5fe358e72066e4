/*
 * Carries a JavaFX Worker.State alongside its source; the setter can replace the state after
 * construction, so a listener sees the value last written.
 */
package io.elneno.web.event.load;

import java.util.EventObject;

import javafx.concurrent.Worker;

public class LoadEvent extends EventObject {

    private Worker.State state;

    public LoadEvent(Object source, Worker.State state) {
        super(source);
        this.state = state;
    }

    public Worker.State getState() {
        return state;
    }

    public void setState(Worker.State state) {
        this.state = state;
    }
}
