/*
 * Converts JavaFX key codes into Windows virtual-key codes for key events sent to the native
 * browser. The listed keys have JavaFX codes that differ from the Windows values, so they get
 * explicit values. Every other key passes through its JavaFX code unchanged.
 */
package io.elneno.util;

import javafx.scene.input.KeyCode;

public class KeyCodeUtils {
    // windows虚拟键码
    private static final int VK_DELETE = 0x2e;
    private static final int VK_PERIOD = 0xbe;
    private static final int VK_OPEN_BRACKET = 0xdb;
    private static final int VK_CLOSE_BRACKET = 0xdd;
    private static final int VK_ENTER = 0x0d;
    private static final int VK_COMMA = 0xbc;
    private static final int VK_MINUS = 0xbd;
    private static final int VK_SLASH = 0xbf;
    private static final int VK_BACK_SLASH = 0xdc;
    private static final int VK_PRINT_SCREEN = 0x2c;
    private static final int VK_INSERT = 0x2d;

    /**
     * 将JavaFX键码转换为windows虚拟键码
     */
    public static int getWindowsKeyCode(KeyCode keyCode) {
        // Adding a key means adding both a VK_ constant and a case here; otherwise the JavaFX code
        // is sent as it is.
        switch (keyCode) {
            case DELETE:
                return VK_DELETE;
            case PERIOD:
                return VK_PERIOD;
            case OPEN_BRACKET:
                return VK_OPEN_BRACKET;
            case CLOSE_BRACKET:
                return VK_CLOSE_BRACKET;
            case ENTER:
                return VK_ENTER;
            case COMMA:
                return VK_COMMA;
            case MINUS:
                return VK_MINUS;
            case SLASH:
                return VK_SLASH;
            case BACK_SLASH:
                return VK_BACK_SLASH;
            case PRINTSCREEN:
                return VK_PRINT_SCREEN;
            case INSERT:
                return VK_INSERT;
            default:
                // Example: KeyCode.A gives getCode() 65, which equals the Windows code 0x41.
                return keyCode.getCode();
        }
    }

}
