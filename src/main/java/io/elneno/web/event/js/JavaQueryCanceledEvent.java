/*
 * Carries the id of a page query that was canceled; it equals the id the query's JavaQueryEvent
 * had.
 */
package io.elneno.web.event.js;

import java.util.EventObject;

public class JavaQueryCanceledEvent extends EventObject {

    private long queryId;

    public JavaQueryCanceledEvent(Object source, long queryId) {
        super(source);
        this.queryId = queryId;
    }

    public long getQueryId() {
        return queryId;
    }
}
