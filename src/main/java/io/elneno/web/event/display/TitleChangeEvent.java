/*
 * Carries a page's new title, fixed at construction, to TitleChangeEventListener handlers whose
 * browser id matches.
 */
package io.elneno.web.event.display;

import java.util.EventObject;

public class TitleChangeEvent extends EventObject {

    private String title;

    public TitleChangeEvent(Object source, String title) {
        super(source);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
