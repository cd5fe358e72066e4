/*
 * Describes one paint of pixel data: whether it targets a popup, the full width and height, a
 * ByteBuffer of pixels and the dirty rectangle to update. Each value is stored exactly as passed,
 * with no check that the rectangle fits the size or that the buffer is large enough. Every field
 * has a setter, so a listener may alter the event before passing it on. Two text forms are
 * offered: toString for any state, and toPrettyString for a readable summary that needs a buffer
 * and a rectangle.
 */
package io.elneno.web.event.render;

import com.sun.javafx.geom.Rectangle;

import java.nio.ByteBuffer;
import java.util.EventObject;

public class PaintEvent extends EventObject {

    private boolean isPopup;
    private int width;
    private int height;
    /**
     * Holds a reference to the caller's buffer, not a copy, so its contents and position are
     * shared with whoever filled it.
     */
    private ByteBuffer buffer;
    private Rectangle dirtyRect;

    public PaintEvent(Object source, boolean isPopup, int width, int height, ByteBuffer buffer, Rectangle dirtyRect) {
        super(source);
        this.isPopup = isPopup;
        this.width = width;
        this.height = height;
        this.buffer = buffer;
        this.dirtyRect = dirtyRect;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public Rectangle getDirtyRect() {
        return dirtyRect;
    }

    public void setDirtyRect(Rectangle dirtyRect) {
        this.dirtyRect = dirtyRect;
    }

    public boolean isPopup() {
        return isPopup;
    }

    public void setPopup(boolean popup) {
        isPopup = popup;
    }

    @Override
    public String toString() {
        // Uses the ByteBuffer's and Rectangle's own toString forms, and since StringBuilder prints
        // null as "null", it works when either is missing.
        final StringBuilder sb = new StringBuilder("PaintEvent{");
        sb.append("isPopup=").append(isPopup);
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        sb.append(", buffer=").append(buffer);
        sb.append(", dirtyRect=").append(dirtyRect);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Dereferences dirtyRect and buffer, so it throws NullPointerException if either is null. It
     * reports the rectangle's height before its width and the buffer's capacity rather than its
     * remaining bytes, e.g. dirtyRect={x:0, y:0, height:600, width:800}, buffer size:N.
     */
    public String toPrettyString() {
        final StringBuilder sb = new StringBuilder("PaintEvent{");
        sb.append("isPopup=").append(isPopup);
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        sb.append(", dirtyRect={");
        sb.append("x:").append(dirtyRect.x);
        sb.append(", y:").append(dirtyRect.y);
        sb.append(", height:").append(dirtyRect.height);
        sb.append(", width:").append(dirtyRect.width).append("}");
        sb.append(", buffer size:").append(buffer.capacity());
        sb.append("}");
        return sb.toString();
    }
}
