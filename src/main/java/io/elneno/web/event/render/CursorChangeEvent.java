/*
 * Carries a JavaFX Cursor with its source; the setter can replace the cursor after construction,
 * and null is stored as given.
 */
package io.elneno.web.event.render;

import java.util.EventObject;

import javafx.scene.Cursor;

public class CursorChangeEvent extends EventObject {

    private Cursor cursor;

    public CursorChangeEvent(Object source, Cursor cursor) {
        super(source);
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }
}
