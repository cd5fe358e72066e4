/*
 * Carries a download's suggested file name and its url to DownloadEventListener handlers; both are
 * set at construction and only read afterwards.
 */
package io.elneno.web.event.downlaad;

import java.util.EventObject;

public class DownloadEvent extends EventObject {

    private String suggestedName;
    private String url;

    public DownloadEvent(Object source, String suggestedName, String url) {
        super(source);
        this.suggestedName = suggestedName;
        this.url = url;
    }

    public String getSuggestedName() {
        return suggestedName;
    }

    public String getUrl() {
        return url;
    }
}
