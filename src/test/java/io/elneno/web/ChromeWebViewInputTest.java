/*
 * Integration tests that fire synthetic JavaFX mouse, key, scroll and drag events at a
 * ChromeWebView, or at its viewCanvas for keys, and check what the page records, edits or paints,
 * and how the view's cursor, context menu and popup canvas respond. Each test loads PAGE into a
 * fresh 300x200 view; the page's handlers push each event into a seen array, which seen() joins
 * with semicolons. Positions come from the TEXT_Y to SELECT_Y constants, one per 24-pixel line.
 */
package io.elneno.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;

import io.elneno.util.CustomCursor;

import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.Set;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Input fired as JavaFX events on the view and its canvas. The page's lines are 24 pixels high:
 * text, a link, an input and a select.
 */
class ChromeWebViewInputTest {

    /**
     * The handlers log the client coordinates and button number of presses and releases, the wheel
     * deltas, and the key code with the shift, ctrl and alt flags.
     */
    private static final String PAGE = "<title>input</title><p>Some text</p><a href=\"elneno://blank\">A link</a>"
            + "<input value=\"\"><select><option>one</option><option>two</option></select><script>\n"
            + "var seen = [];\n"
            + "document.onmousedown = function (e) { seen.push('down ' + e.clientX + ' ' + e.clientY + ' ' + e.button); };\n"
            + "document.onmouseup = function (e) { seen.push('up ' + e.clientX + ' ' + e.clientY + ' ' + e.button); };\n"
            + "document.onwheel = function (e) { seen.push('wheel ' + e.deltaX + ' ' + e.deltaY); };\n"
            + "document.onkeydown = function (e) { seen.push('key ' + e.keyCode + ' ' + e.shiftKey + ' ' + e.ctrlKey + ' ' + e.altKey); };\n"
            + "</script>";
    /**
     * Each y is 10 pixels into its line: 10, then 10 + 24 = 34, 58 and 82 for the second, third
     * and fourth lines.
     */
    private static final int TEXT_Y = 10;
    private static final int LINK_Y = 34;
    private static final int INPUT_Y = 58;
    private static final int SELECT_Y = 82;

    @BeforeAll
    static void start() throws Exception {
        Fx.start();
    }

    @Test
    void clickAndWheelReachThePage() throws Exception {
        ChromeWebView view = page();
        // A press and release of the primary button are expected as button 0 at the same client
        // coordinates.
        mouse(view, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 30, TEXT_Y);
        mouse(view, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 30, TEXT_Y);
        // The middle button is expected as button 1, and y 11 checks that the exact event position
        // is passed on.
        mouse(view, MouseEvent.MOUSE_PRESSED, MouseButton.MIDDLE, 40, TEXT_Y + 1);
        // The vertical delta and total are 0.5 with no horizontal scroll; the test expects the
        // page's wheel event to show deltaX 0 and deltaY 2.
        Fx.run(() -> Event.fireEvent(view, new ScrollEvent(ScrollEvent.SCROLL, 5, 6, 5, 6, false, false, false, false,
                false, false, 0, 0.5, 0, 0.5, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)));
        assertEquals("down 30 10 0;up 30 10 0;down 40 11 1;wheel 0 2", seen(view));
    }

    @Test
    void keysReachThePageWithWindowsKeyCodesAndModifiers() throws Exception {
        ChromeWebView view = page();
        // DELETE is expected to reach the page as key code 46 with no modifiers.
        key(view, KeyEvent.KEY_PRESSED, "", KeyCode.DELETE, false, false);
        // MINUS with shift and control is expected as code 189 with shiftKey and ctrlKey true and
        // altKey false.
        key(view, KeyEvent.KEY_PRESSED, "", KeyCode.MINUS, true, true);
        assertEquals("key 46 false false false;key 189 true true false", seen(view));
    }

    @Test
    void typedCharactersAndBackspaceEditTheInput() throws Exception {
        ChromeWebView view = page();
        // Before typing, the input's area has no dark pixel, so the later check proves a repaint.
        assertFalse(Fx.hasDarkPixel(view, 12, INPUT_Y - 5, 60, INPUT_Y + 8));
        // KEY_TYPED events carry the characters, including the non-ASCII é, which must arrive
        // intact.
        for (String character : new String[]{"h", "é", "y"}) {
            key(view, KeyEvent.KEY_TYPED, character, KeyCode.UNDEFINED, false, false);
        }
        // The backspace is a KEY_PRESSED event and removes the last typed y, leaving hé.
        key(view, KeyEvent.KEY_PRESSED, "", KeyCode.BACK_SPACE, false, false);
        assertEquals("hé", Fx.evaluate(view, "document.getElementsByTagName(\"input\")[0].value"));
        assertTrue(Fx.hasDarkPixel(view, 12, INPUT_Y - 5, 60, INPUT_Y + 8), "the input's line is painted again");
    }

    @Test
    void cursorFollowsTheLineUnderThePointer() throws Exception {
        ChromeWebView view = page();
        // Over the link line the canvas cursor must turn into the hand.
        mouse(view, MouseEvent.MOUSE_MOVED, MouseButton.NONE, 20, LINK_Y);
        Fx.waitUntil("the hand", () -> view.viewCanvas.getCursor() == Cursor.HAND);
        // Back over the plain text line it must become the text I-beam.
        mouse(view, MouseEvent.MOUSE_MOVED, MouseButton.NONE, 20, TEXT_Y);
        Fx.waitUntil("the I-beam", () -> view.viewCanvas.getCursor() == Cursor.TEXT);
    }

    @Test
    void rightClickShowsTheViewsMenu() throws Exception {
        ChromeWebView view = page();
        // Loads a second page after PAGE before opening the menu, which decides the items'
        // visibility checked below.
        Fx.load(view, "elneno://blank");
        rightClick(view);
        Fx.waitUntil("the menu", () -> shownMenu().isPresent());
        ContextMenu menu = Fx.call(() -> shownMenu().get());
        // Lists each item's text and visibility in menu order: the first item hidden, the second
        // and third shown.
        assertEquals("前进 false, 后退 true, 重新加载 true", Fx.call(() -> String.join(", ",
                menu.getItems().stream().map(item -> item.getText() + " " + item.isVisible()).toList())));
        // Firing the third item must reload the page, and the load must end in SUCCEEDED.
        MenuItem reload = menu.getItems().get(2);
        assertEquals(javafx.concurrent.Worker.State.SUCCEEDED, Fx.navigate(view, engine -> reload.fire()));

        Fx.run(() -> {
            menu.hide();
            // The menu is hidden first, and then turned off for the view, so the next right click
            // must show nothing.
            view.setContextMenuEnabled(false);
        });
        rightClick(view);
        // A script round trip gives a menu time to appear, had one been requested, before checking
        // that none is shown.
        Fx.evaluate(view, "1");
        assertFalse(Fx.call(() -> shownMenu().isPresent()));
    }

    @Test
    void selectPopupShowsOnThePopupCanvasAndGoesBehindWhenClosed() throws Exception {
        ChromeWebView view = page();
        mouse(view, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 30, SELECT_Y);
        mouse(view, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 30, SELECT_Y);
        // The opened list must move the popup canvas in front, to child index 1, with a height of
        // 48, two options of 24 pixels each.
        Fx.waitUntil("the popup in front", () -> view.getChildren().indexOf(view.popupCanvas) == 1
                && view.popupCanvas.getHeight() == 48);
        // The select's line runs from 72 to 96, three lines of 24 above it, so the list is placed
        // just below, at 96.
        assertEquals(96, view.popupCanvas.getLayoutY());
        // The popup canvas must already be painted: its pixel at 1, 1 is opaque white.
        assertTrue(Fx.call(() -> view.popupCanvas.snapshot(null, null).getPixelReader().getArgb(1, 1)) == 0xffffffff);

        // Clicking at 96 + 24 + 10 = 130, in the list's second option, closes the list, and the
        // canvas goes back behind, to index 0.
        mouse(view, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 30, 96 + 24 + 10);
        Fx.waitUntil("the popup behind", () -> view.getChildren().indexOf(view.popupCanvas) == 0);
    }

    @Test
    void innerDragOfTextDropsOnTheInput() throws Exception {
        ChromeWebView view = page();
        // Pressing on the text and moving 5 pixels gives the page a start for a drag of the text.
        mouse(view, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 20, TEXT_Y);
        mouse(view, MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 25, TEXT_Y);
        // A script round trip lets the page handle the first move before the pointer moves on to
        // the input.
        Fx.evaluate(view, "1");
        mouse(view, MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 30, INPUT_Y);
        // Over the input the view shows the COPY cursor from CustomCursor.
        Fx.waitUntil("the copy cursor", () -> view.viewCanvas.getCursor() == CustomCursor.COPY);
        mouse(view, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 30, INPUT_Y);
        assertEquals("Some text", Fx.evaluate(view, "document.getElementsByTagName(\"input\")[0].value"));
        // After the drop the input holds the dragged text, and the cursor is back to DEFAULT.
        assertSame(Cursor.DEFAULT, view.viewCanvas.getCursor());
    }

    @Test
    void stringDraggedInFromOutsideIsDroppedIntoTheInput() throws Exception {
        ChromeWebView view = page();
        // The dragboard of a drag from another program, holding a url.
        TKClipboard outside = (TKClipboard) Proxy.newProxyInstance(TKClipboard.class.getClassLoader(),
            new Class<?>[]{TKClipboard.class}, (proxy, method, arguments) -> switch (method.getName()) {
                // The proxy answers every transfer mode, plain text only for PLAIN_TEXT, and null
                // for any other call.
                case "getTransferModes" -> Set.of(TransferMode.values());
                case "getContent" -> arguments[0] == DataFormat.PLAIN_TEXT ? "http://example.invalid/" : null;
                case "hasContent" -> arguments[0] == DataFormat.PLAIN_TEXT;
                default -> null;
            });
        Dragboard board = Fx.call(() -> {
            Dragboard dragboard = DragboardHelper.createDragboard(outside);
            // Lifts the dragboard's data-access restriction so its content can be read during the
            // drag events.
            DragboardHelper.setDataAccessRestriction(dragboard, false);
            return dragboard;
        });
        // The drag enters over the text line and then moves over the input.
        drag(view, DragEvent.DRAG_ENTERED, board, TEXT_Y);
        drag(view, DragEvent.DRAG_OVER, board, INPUT_Y);
        // Plain text that is a url gives the view the LINK cursor from CustomCursor.
        Fx.waitUntil("the link cursor", () -> view.viewCanvas.getCursor() == CustomCursor.LINK);
        // The drop puts the url text into the input, as the page's value shows.
        drag(view, DragEvent.DRAG_DROPPED, board, INPUT_Y);
        assertEquals("http://example.invalid/", Fx.evaluate(view, "document.getElementsByTagName(\"input\")[0].value"));
    }

    /**
     * Shows a fresh 300x200 view and waits until PAGE has loaded.
     */
    private static ChromeWebView page() throws Exception {
        ChromeWebView view = Fx.show(300, 200);
        Fx.navigate(view, engine -> engine.loadContent(PAGE));
        return view;
    }

    private static String seen(ChromeWebView view) throws Exception {
        // Returns the page's log, each entry separated by a semicolon, in the order events
        // arrived.
        return Fx.evaluate(view, "seen.join(\";\")");
    }

    private static void mouse(ChromeWebView view, EventType<MouseEvent> type, MouseButton button, int x, int y) throws Exception {
        // primaryButtonDown is true for a primary press, drag or move, and false on a release,
        // because the button is up by then.
        boolean primary = button == MouseButton.PRIMARY && type != MouseEvent.MOUSE_RELEASED;
        // Scene and screen coordinates are both set to x and y, with a click count of 1 and no
        // modifiers.
        Fx.run(() -> Event.fireEvent(view, new MouseEvent(type, x, y, x, y, button, 1, false, false, false, false,
                primary, false, false, false, false, false, null)));
    }

    private static void rightClick(ChromeWebView view) throws Exception {
        // Clicks at 50, 150, below the page's four lines of content.
        mouse(view, MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, 50, 150);
        mouse(view, MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY, 50, 150);
    }

    private static void key(ChromeWebView view, EventType<KeyEvent> type, String character, KeyCode code,
            boolean shift, boolean control) throws Exception {
        // Key events go to viewCanvas, not the view, with alt and meta always false.
        Fx.run(() -> Event.fireEvent(view.viewCanvas, new KeyEvent(type, character, "", code, shift, control, false, false)));
    }

    private static void drag(ChromeWebView view, EventType<DragEvent> type, Dragboard board, int y) throws Exception {
        // Each drag event is at x 30 with the COPY transfer mode, and has no gesture source or
        // target.
        Fx.run(() -> Event.fireEvent(view, new DragEvent(type, board, 30, y, 30, y, TransferMode.COPY, null, null, null)));
    }

    private static Optional<ContextMenu> shownMenu() {
        // Finds the first showing ContextMenu among all open windows, or an empty Optional when
        // none is shown.
        return Window.getWindows().stream().filter(window -> window instanceof ContextMenu && window.isShowing())
                .map(window -> (ContextMenu) window).findFirst();
    }
}
