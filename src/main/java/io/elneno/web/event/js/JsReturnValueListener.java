package io.elneno.web.event.js;

/**
 * Receives the value of a script run by ChromeWebEngine.evaluateScript, converted to T.
 */
public interface JsReturnValueListener<T> {

    void onReturnValue(T value);
}
