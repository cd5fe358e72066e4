/*
 * Checks how JavaQueryEvent splits a request of the form method=NAME,params=VALUE into its method
 * and its params.
 */
package io.elneno.web.event.js;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JavaQueryEventTest {

    @Test
    void splitsMethodAndParamsKeepingCommasInParams() {
        // Only the first comma divides method from params, so the comma inside "a,b" stays in the
        // params.
        JavaQueryEvent event = new JavaQueryEvent(this, 1, "method=setReturnValue,params={\"id\":3,\"value\":\"a,b\"}");
        assertEquals("setReturnValue", event.getRequestMethod());
        assertEquals("{\"id\":3,\"value\":\"a,b\"}", event.getRequestParams());
    }

    @Test
    void requestOfAnotherFormHasEmptyMethod() {
        // A request that does not start with method=, that has no params part, or that is null
        // gives an empty method and raises no exception.
        assertEquals("", new JavaQueryEvent(this, 1, "hello,params=x").getRequestMethod());
        assertEquals("", new JavaQueryEvent(this, 1, "method=only").getRequestMethod());
        assertEquals("", new JavaQueryEvent(this, 1, null).getRequestMethod());
    }
}
