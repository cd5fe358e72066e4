/*
 * Carries a single flag saying whether a popup is shown or hidden; the setter can change it after
 * construction.
 */
package io.elneno.web.event.render;

import java.util.EventObject;

public class PopupShowEvent extends EventObject {

    private boolean show;

    public PopupShowEvent(Object source, boolean isShow) {
        super(source);
        this.show = isShow;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    @Override
    public String toString() {
        // For a shown popup this yields PopupShowEvent{isShow=true}.
        final StringBuilder sb = new StringBuilder("PopupShowEvent{");
        sb.append("isShow=").append(show);
        sb.append('}');
        return sb.toString();
    }
}
