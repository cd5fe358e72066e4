package io.elneno.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.elneno.jni.CefLib;

import javafx.concurrent.Worker.State;

import org.junit.jupiter.api.Test;

/**
 * ChromeCore.dispose ends the core for the whole JVM; surefire gives each test class a JVM of its
 * own.
 */
class ChromeCoreDisposeTest {

    @Test
    void disposeShutsTheBrowsersDownAndDropsTheHandlers() throws Exception {
        Fx.start();
        ChromeWebView view = Fx.show(300, 200);
        assertEquals(State.SUCCEEDED, Fx.load(view, "elneno://blank"));
        assertEquals("elneno://blank", Fx.call(() -> CefLib.getMainFrameUrl(view.browserId)));

        Fx.run(ChromeCore::dispose);

        assertNull(Fx.call(() -> CefLib.getMainFrameUrl(view.browserId)));
        assertNull(ChromeCore.getLoadHandler());
        assertNull(ChromeCore.getRenderHandler());
    }
}
