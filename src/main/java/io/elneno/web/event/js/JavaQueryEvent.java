package io.elneno.web.event.js;

import java.util.EventObject;

public class JavaQueryEvent extends EventObject {

    private static final String METHOD_PREFIX = "method=";
    private static final String PARAMS_PREFIX = ",params=";

    private long queryId;
    private String request;
    private boolean consumed;

    public JavaQueryEvent(Object source, long queryId, String request) {
        super(source);
        this.queryId = queryId;
        this.request = request;
    }

    public long getQueryId() {
        return queryId;
    }

    public String getRequest() {
        return request;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    /**
     * NAME of a request of the form method=NAME,params=TEXT; empty for any other request.
     */
    public String getRequestMethod() {
        int paramsStart = paramsStart();
        return paramsStart < 0 ? "" : request.substring(METHOD_PREFIX.length(), paramsStart);
    }

    /**
     * TEXT of a request of the form method=NAME,params=TEXT, commas included; empty for any other
     * request.
     */
    public String getRequestParams() {
        int paramsStart = paramsStart();
        return paramsStart < 0 ? "" : request.substring(paramsStart + PARAMS_PREFIX.length());
    }

    private int paramsStart() {
        return request != null && request.startsWith(METHOD_PREFIX) ? request.indexOf(PARAMS_PREFIX) : -1;
    }
}
