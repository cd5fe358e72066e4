/*
 * Carries a screen coordinate and a list of menu items, each held as a nested CefMenuItem with a
 * command id, label and enabled flag. The constructor copies the given list, but the getter and
 * setter then hand the stored list out and take one in as is. A listener that edits the returned
 * list therefore changes the event for everyone holding it.
 */
package io.elneno.web.event.menu;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javafx.geometry.Point2D;

public class ContextMenuEvent extends EventObject {

    /**
     * Both fields are public, so they can be reassigned directly, skipping the setters.
     */
    public List<CefMenuItem> menuItemList;
    public Point2D coordinate;

    public ContextMenuEvent(Object source, Point2D coordinate, List<CefMenuItem> menuItems) {
        super(source);
        this.coordinate = coordinate;
        // Copies the list so later changes to the caller's list do not reach the event; a null
        // list becomes an empty one, so after construction the list is never null.
        this.menuItemList = menuItems != null ? new ArrayList<>(menuItems) : new ArrayList<>();
    }

    public List<CefMenuItem> getMenuItemList() {
        return menuItemList;
    }

    /**
     * Stores the given list itself without copying it, and unlike the constructor it accepts null.
     */
    public void setMenuItemList(List<CefMenuItem> menuItemList) {
        this.menuItemList = menuItemList;
    }

    public Point2D getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(Point2D coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * Plain mutable holder: until its setters run, commandId is 0, label is null and isEnabled is
     * false.
     */
    public static class CefMenuItem {
        private int commandId;
        private String label;
        private boolean isEnabled;

        public int getCommandId() {
            return commandId;
        }

        public void setCommandId(int commandId) {
            this.commandId = commandId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public void setEnabled(boolean enabled) {
            isEnabled = enabled;
        }

        @Override
        public String toString() {
            // For id 3, label Copy and enabled, this yields CefMenuItem{commandId=3, label='Copy',
            // isEnabled=true}.
            final StringBuilder sb = new StringBuilder("CefMenuItem{");
            sb.append("commandId=").append(commandId);
            sb.append(", label='").append(label).append('\'');
            sb.append(", isEnabled=").append(isEnabled);
            sb.append('}');
            return sb.toString();
        }
    }
}
