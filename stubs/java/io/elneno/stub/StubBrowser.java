/*
 * Imitates one browser for the tests. Each navigation first asks the request handler and may turn
 * into a download. Otherwise the content is read on a later turn of StubCef's queue, and the
 * browser then updates history, page, title and paint and sends load callbacks through StubCef's
 * handlers.
 */
package io.elneno.stub;

import static io.elneno.stub.StubCef.contextMenuHandler;
import static io.elneno.stub.StubCef.displayHandler;
import static io.elneno.stub.StubCef.lifeSpanHandler;
import static io.elneno.stub.StubCef.loadHandler;
import static io.elneno.stub.StubCef.renderHandler;

import io.elneno.jni.CefSetting;
import io.elneno.stub.StubPage.Kind;
import io.elneno.stub.StubPage.Line;
import io.elneno.util.Constants;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for one Chromium browser: its main frame, size, zoom level, history and page, and
 * what it does with navigation and input. Its methods run on the stand-in's message loop.
 */
final class StubBrowser {

    private static final int ERROR_FAILED = -2;
    private static final int ERROR_ABORTED = -3;
    private static final int[] MENU_COMMANDS = {100, 101, -1, 131, 132};

    /** A history entry: a url, with the content it was loaded with by loadString. */
    private record Entry(String url, String content) {
    }

    /** A navigation that has started and whose content is read on the next turn of the loop. */
    private static final class Navigation {
        final Entry entry;
        final int historyIndex;
        boolean stopped;

        Navigation(Entry entry, int historyIndex) {
            this.entry = entry;
            this.historyIndex = historyIndex;
        }
    }

    final long id;
    final long mainFrame;
    StubPage page;
    StubScript script;
    private int width;
    private int height;
    private double zoomLevel;
    private final List<Entry> history = new ArrayList<>();
    private int historyIndex = -1;
    private Navigation pending;
    private int cursor;
    private int pressedLine = -1;
    private boolean dragStarted;
    private String dragText;
    private int popupLine = -1;

    StubBrowser(long id) {
        this.id = id;
        this.mainFrame = id * 100 + 1;
    }

    /**
     * Starts a navigation; historyIndex is the entry it goes to, or -1 for a new one.
     */
    void navigate(String url, String content, int historyIndex) {
        if (StubCef.requestHandler.onBeforeBrowse(id, mainFrame, url)) {
            return;
        }
        // Chromium decides on a download from the response's MIME type and Content-Disposition
        // header; this stub instead makes any url whose last segment has an ending other than html
        // or htm a download, and fetches nothing.
        String download = downloadName(url);
        if (download != null) {
            StubCef.downloadHandler.onBeforeDownload(id, download, url);
            return;
        }
        Navigation navigation = new Navigation(new Entry(url, content), historyIndex);
        pending = navigation;
        loadHandler.onLoadingStateChange(id, true, canGoBack(), canGoForward());
        displayHandler.onAddressChange(id, mainFrame, url);
        loadHandler.onLoadStart(id, mainFrame);
        StubCef.queue(() -> finish(navigation));
    }

    void reload() {
        go(historyIndex);
    }

    void goBack() {
        go(historyIndex - 1);
    }

    void goForward() {
        go(historyIndex + 1);
    }

    void stopLoad() {
        if (pending != null) {
            pending.stopped = true;
        }
    }

    void setZoomLevel(double zoomLevel) {
        this.zoomLevel = zoomLevel;
        paint();
    }

    void resize(int width, int height) {
        this.width = width;
        this.height = height;
        paint();
    }

    double scale() {
        return Math.pow(1.2, zoomLevel);
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    void runScript(String code) {
        if (script != null) {
            script.run(code, page.url, 1);
        }
    }

    void close() {
        pending = null;
        if (script != null) {
            StubCef.queue(script::cancelQueries);
        }
    }

    void mouseClick(int x, int y, int type, boolean mouseUp) {
        if (script != null) {
            script.dispatch(mouseUp ? "onmouseup" : "onmousedown", "clientX", x, "clientY", y, "button", type);
        }
        if (type == 2 && mouseUp) {
            boolean[] enabled = {canGoBack(), canGoForward(), false, true, true};
            contextMenuHandler.runContextMenu(id, mainFrame, x, y, MENU_COMMANDS, enabled);
        }
        if (type != 0 || page == null) {
            return;
        }
        int line = page.lineAt(y, scale());
        if (mouseUp) {
            if (line >= 0 && line == pressedLine && page.kind(line) == Kind.LINK) {
                follow(page.lines.get(line));
            }
            pressedLine = -1;
        } else if (popupLine >= 0) {
            closePopup(x, y);
        } else {
            pressedLine = line;
            dragStarted = false;
            if (page.kind(line) == Kind.SELECT) {
                openPopup(line);
            }
        }
    }

    void mouseMove(int x, int y, int flags) {
        if (script != null) {
            script.dispatch("onmousemove", "clientX", x, "clientY", y, "button", 0);
        }
        if (page == null) {
            return;
        }
        Kind kind = page.kind(page.lineAt(y, scale()));
        int newCursor = kind == Kind.LINK ? 2 : kind == Kind.TEXT || kind == Kind.INPUT ? 3 : 0;
        if (newCursor != cursor) {
            cursor = newCursor;
            renderHandler.onCursorChange(id, cursor);
        }
        Kind pressed = page.kind(pressedLine);
        if ((flags & Constants.EVENTFLAG_LEFT_MOUSE_BUTTON) != 0 && !dragStarted && (pressed == Kind.TEXT || pressed == Kind.LINK)) {
            dragStarted = true;
            Line line = page.lines.get(pressedLine);
            dragText = pressed == Kind.LINK ? line.href : line.text;
            renderHandler.onStartDragging(id, pressed == Kind.LINK ? 3 : 1);
        }
    }

    void mouseWheel(int deltaX, int deltaY) {
        if (script != null) {
            script.dispatch("onwheel", "deltaX", deltaX, "deltaY", deltaY);
        }
    }

    void dragEnter(String text) {
        dragText = text;
    }

    void dragOver(int x, int y) {
        if (dragText == null || page == null) {
            return;
        }
        int operation = 0;
        if (page.kind(page.lineAt(y, scale())) == Kind.INPUT) {
            operation = dragText.matches("[a-zA-Z][\\w+.-]*://\\S+") ? 2 : 1;
        }
        renderHandler.onUpdateDragCursor(id, operation);
    }

    void drop(int x, int y) {
        if (dragText != null && page != null) {
            int line = page.lineAt(y, scale());
            if (page.kind(line) == Kind.INPUT) {
                page.lines.get(line).value.append(dragText);
                paintLine(line);
            }
        }
        dragText = null;
        dragStarted = false;
        pressedLine = -1;
    }

    /**
     * eventType is a Constants.KEYEVENT_* value, modifiers a set of Constants.EVENTFLAG_* bits.
     */
    void key(int eventType, int modifiers, int keyCode) {
        if (script != null && eventType != Constants.KEYEVENT_CHAR) {
            script.dispatch(eventType == Constants.KEYEVENT_KEYDOWN ? "onkeydown" : "onkeyup", "keyCode", keyCode,
                    "shiftKey", (modifiers & Constants.EVENTFLAG_SHIFT_DOWN) != 0,
                    "ctrlKey", (modifiers & Constants.EVENTFLAG_CONTROL_DOWN) != 0, "altKey", (modifiers & Constants.EVENTFLAG_ALT_DOWN) != 0);
        }
        // Typed characters always go to the page's first input line, whatever element has focus;
        // Chromium sends keys to the focused element.
        int input = page == null ? -1 : page.firstInput();
        if (input < 0) {
            return;
        }
        StringBuilder value = page.lines.get(input).value;
        if (eventType == Constants.KEYEVENT_CHAR && keyCode >= ' ') {
            value.appendCodePoint(keyCode);
        } else if (eventType == Constants.KEYEVENT_KEYDOWN && keyCode == '\b' && value.length() > 0) {
            value.setLength(value.length() - 1);
        } else {
            return;
        }
        paintLine(input);
    }

    private void go(int index) {
        if (index >= 0 && index < history.size()) {
            Entry entry = history.get(index);
            navigate(entry.url(), entry.content(), index);
        }
    }

    private void finish(Navigation navigation) {
        if (pending != navigation) {
            return;
        }
        pending = null;
        String url = navigation.entry.url();
        byte[] content = null;
        if (!navigation.stopped) {
            try {
                content = navigation.entry.content() != null
                        ? navigation.entry.content().getBytes(StandardCharsets.UTF_8) : StubCef.read(url);
            } catch (Exception e) {
                StubCef.log(CefSetting.LOG_SEVERITY_WARNING, id + ": cannot read " + url + ": " + e);
            }
        }
        if (content == null) {
            loadHandler.onLoadError(id, mainFrame, navigation.stopped ? ERROR_ABORTED : ERROR_FAILED);
            loadHandler.onLoadingStateChange(id, false, canGoBack(), canGoForward());
            return;
        }
        if (navigation.historyIndex < 0) {
            history.subList(historyIndex + 1, history.size()).clear();
            history.add(navigation.entry);
            historyIndex = history.size() - 1;
        } else {
            historyIndex = navigation.historyIndex;
        }
        if (script != null) {
            script.cancelQueries();
        }
        // Content is always decoded as UTF-8, whereas Chromium honours the charset a page or
        // response declares.
        page = new StubPage(url, new String(content, StandardCharsets.UTF_8));
        popupLine = -1;
        pressedLine = -1;
        displayHandler.onTitleChange(id, page.title != null ? page.title : url);
        paint();
        script = new StubScript(this);
        script.runPageScripts();
        loadHandler.onLoadEnd(id, mainFrame);
        loadHandler.onLoadingStateChange(id, false, canGoBack(), canGoForward());
    }

    private void follow(Line link) {
        if (link.href == null) {
            return;
        }
        if ("_blank".equals(link.target)) {
            lifeSpanHandler.onBeforePopup(id, 3, link.href);
        } else {
            navigate(link.href, null, -1);
        }
    }

    private void openPopup(int line) {
        popupLine = line;
        int lineHeight = StubPage.lineHeight(scale());
        int popupWidth = Math.max(width - 2 * StubPage.MARGIN, 1);
        int popupHeight = Math.max(page.lines.get(line).options.size() * lineHeight, 1);
        int[] rect = {StubPage.MARGIN, (line + 1) * lineHeight, popupWidth, popupHeight};
        renderHandler.onPopupShow(id, true);
        renderHandler.onPaint(id, true, popupWidth, popupHeight,
                page.renderOptions(line, popupWidth, popupHeight, scale()), rect);
    }

    private void closePopup(int x, int y) {
        Line select = page.lines.get(popupLine);
        int lineHeight = StubPage.lineHeight(scale());
        int option = Math.floorDiv(y - (popupLine + 1) * lineHeight, lineHeight);
        boolean onOption = x >= StubPage.MARGIN && x < width - StubPage.MARGIN
                && option >= 0 && option < select.options.size();
        int line = popupLine;
        popupLine = -1;
        renderHandler.onPopupShow(id, false);
        if (onOption) {
            select.selected = option;
            paintLine(line);
        }
    }

    private boolean canGoBack() {
        return historyIndex > 0;
    }

    private boolean canGoForward() {
        return historyIndex < history.size() - 1;
    }

    private void paint() {
        if (page != null && width > 0 && height > 0) {
            renderHandler.onPaint(id, false, width, height, page.render(width, height, scale()), new int[]{0, 0, width, height});
        }
    }

    /** Paints the whole frame again, with only the line's rectangle marked dirty. */
    private void paintLine(int line) {
        int lineHeight = StubPage.lineHeight(scale());
        int top = line * lineHeight;
        if (width > 0 && top < height) {
            int[] rect = {0, top, width, Math.min(lineHeight, height - top)};
            renderHandler.onPaint(id, false, width, height, page.render(width, height, scale()), rect);
        }
    }

    /** The name to download a url under: its last path segment, when its ending is not .html or .htm. */
    private static String downloadName(String url) {
        String path;
        try {
            path = URI.create(url).getPath();
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (path == null) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        String ending = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return name.contains(".") && !ending.equals("html") && !ending.equals("htm") ? name : null;
    }
}
