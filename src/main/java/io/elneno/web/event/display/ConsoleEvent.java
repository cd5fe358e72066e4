/*
 * Carries one console message with its level, text and source line; the script test expects levels
 * 2, 3 and 4 for log, warn and error.
 */
package io.elneno.web.event.display;

import java.util.EventObject;

public class ConsoleEvent extends EventObject {

    private int level;
    private String message;
    private int line;

    public ConsoleEvent(Object source, int level, String message, int line) {
        super(source);
        this.level = level;
        this.message = message;
        this.line = line;
    }

    public int getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public int getLine() {
        return line;
    }
}
