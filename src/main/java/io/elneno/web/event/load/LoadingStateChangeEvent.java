/*
 * Carries three independent navigation flags with its source: whether a load is in progress,
 * whether backward navigation is possible and whether forward navigation is possible. The
 * constructor sets all three together, and each can later be changed through its own setter.
 * Nothing ties the flags to one another, so a listener reads whatever values were last written.
 */
package io.elneno.web.event.load;

import java.util.EventObject;

public class LoadingStateChangeEvent extends EventObject {

    private boolean isLoading;
    private boolean canGoBack;
    private boolean canGoForward;

    public LoadingStateChangeEvent(Object source, boolean isLoading, boolean canGoBack, boolean canGoForward) {
        super(source);
        this.isLoading = isLoading;
        this.canGoBack = canGoBack;
        this.canGoForward = canGoForward;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * The setter drops the "is" prefix, while the getter above keeps it as isLoading.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public boolean isCanGoBack() {
        return canGoBack;
    }

    public void setCanGoBack(boolean canGoBack) {
        this.canGoBack = canGoBack;
    }

    public boolean isCanGoForward() {
        return canGoForward;
    }

    public void setCanGoForward(boolean canGoForward) {
        this.canGoForward = canGoForward;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LoadEvent{");
        sb.append(", isLoading=").append(isLoading);
        sb.append(", canGoBack=").append(canGoBack);
        sb.append(", canGoForward=").append(canGoForward);
        sb.append('}');
        return sb.toString();
    }
}
