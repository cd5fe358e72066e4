/*
 * Integer constants that mirror CEF key event types and event modifier flags, used when building
 * events for the native side.
 */
package io.elneno.util;

/**
 * 内部常量
 */
public class Constants {

    //cef_key_event_type_t
    public static final int KEYEVENT_RAWKEYDOWN = 0;
    /**
     * Event types are plain sequential values, and only one is used per event.
     */
    public static final int KEYEVENT_KEYDOWN = 1;
    public static final int KEYEVENT_KEYUP = 2;
    public static final int KEYEVENT_CHAR = 3;

    //cef_event_flags_t
    public static final int EVENTFLAG_NONE = 0;
    public static final int EVENTFLAG_CAPS_LOCK_ON = 1 << 0;
    /**
     * Each flag is a single bit, so flags combine with OR. Example: SHIFT_DOWN | CONTROL_DOWN = 2
     * | 4 = 6.
     */
    public static final int EVENTFLAG_SHIFT_DOWN = 1 << 1;
    public static final int EVENTFLAG_CONTROL_DOWN = 1 << 2;
    public static final int EVENTFLAG_ALT_DOWN = 1 << 3;
    public static final int EVENTFLAG_LEFT_MOUSE_BUTTON = 1 << 4;
    public static final int EVENTFLAG_MIDDLE_MOUSE_BUTTON = 1 << 5;
    public static final int EVENTFLAG_RIGHT_MOUSE_BUTTON = 1 << 6;


    // 仅限Mac
    public static final int EVENTFLAG_COMMAND_DOWN = 1 << 7;

    public static final int EVENTFLAG_NUM_LOCK_ON = 1 << 8;
    public static final int EVENTFLAG_IS_KEY_PAD = 1 << 9;
    public static final int EVENTFLAG_IS_LEFT = 1 << 10;
    public static final int EVENTFLAG_IS_RIGHT = 1 << 11;

}
