/*
 * Builds the two image cursors once, in the static initializer, on the first access to the class.
 */
package io.elneno.util;

import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.image.Image;

public class CustomCursor {

    /**
     * copy cursor
     */
    public static final Cursor COPY;

    /**
     * link cursor
     */
    public static final Cursor LINK;

    static {
        // Both images come from the classpath under "/cursor".
        Image img = new Image(CustomCursor.class.getResourceAsStream("/cursor/copy.png"));
        COPY = new ImageCursor(img);

        img = new Image(CustomCursor.class.getResourceAsStream("/cursor/link.png"));
        LINK = new ImageCursor(img);
    }
}
