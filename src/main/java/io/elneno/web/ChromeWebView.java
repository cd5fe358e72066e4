/*
 * Shows a browser that draws off screen, created through CefLib, inside a JavaFX pane, and passes
 * the pane's input to it. The constructor gets a browser id and registers listeners, tagged with
 * that id, on the shared render and context-menu handlers from ChromeCore. It also installs mouse,
 * drag and key handlers that turn JavaFX events into CefLib calls. Each paint event copies a BGRA
 * frame either into viewCanvas, through byte arrays from a rotating pool, or into popupCanvas,
 * which is stacked above it. layoutChildren grows the pool and resizes the browser, and dispose
 * removes the listeners, closes the browser and disposes the engine.
 */
package io.elneno.web;

import com.sun.javafx.geom.Rectangle;
import com.sun.javafx.tk.Toolkit;

import io.elneno.jni.CefLib;
import io.elneno.jni.handler.ContextMenuHandler;
import io.elneno.jni.handler.RenderHandler;
import io.elneno.util.Constants;
import io.elneno.util.KeyCodeUtils;
import io.elneno.web.event.menu.ContextMenuEvent;
import io.elneno.web.event.menu.ContextMenuEventAdapter;
import io.elneno.web.event.render.CursorChangeEvent;
import io.elneno.web.event.render.CursorChangeEventAdapter;
import io.elneno.web.event.render.PaintEvent;
import io.elneno.web.event.render.PaintEventAdapter;
import io.elneno.web.event.render.PopupShowEvent;
import io.elneno.web.event.render.PopupShowEventAdapter;
import io.elneno.web.event.render.StartDraggingEvent;
import io.elneno.web.event.render.StartDraggingEventAdapter;
import io.elneno.web.event.render.UpdateDragCursorEvent;
import io.elneno.web.event.render.UpdateDragCursorEventAdapter;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeWebView extends StackPane {

    private static final Logger logger = LoggerFactory.getLogger(ChromeWebView.class);

    /**
     * Stays 0 until CefLib.createBrowser returns. The mouse handlers return early while it is 0;
     * the drag and key handlers do not check it.
     */
    protected long browserId = 0;

    /**
     * Holds the main browser frame. Its size follows the pane in layoutChildren.
     */
    protected Canvas viewCanvas = new Canvas(200, 200);

    /**
     * Holds popup frames, placed at the popup's dirty rectangle and raised above or lowered below
     * viewCanvas.
     */
    protected Canvas popupCanvas = new Canvas(200, 200);

    private MenuItem backMenuItem;

    private MenuItem forwardMenuItem;

    private ChromeWebEngine engine;

    private boolean disposed = false;

    /**
     * Set by the browser's start-dragging event and cleared on mouse release. While set, mouse
     * drags and releases go to the drag-target calls instead of ordinary mouse events.
     */
    private boolean dragging  = false;

    private PaintEventAdapter paintListener;

    private PopupShowEventAdapter popupShowListener;

    private CursorChangeEventAdapter cursorChangeListener;
    
    private UpdateDragCursorEventAdapter updateDragCursorListener;

    private StartDraggingEventAdapter startDraggingListener;

    private ContextMenuEventAdapter contextMenuListener;

    private boolean contextMenuEnabled = true;

    private ContextMenu contextMenu;

    /**
     * Keeps the linear factor passed to setZoom, not the logarithmic level sent to the browser.
     */
    protected double zoom = 1;

    /**
     * Looked up once from the runtime class of viewCanvas's pixel writer, on the first writePixels
     * call, and then reused.
     */
    private Method writePixelBufferMethod;

    /**
     * Supplies the byte arrays that main-frame paints are packed into. It is set to null by
     * dispose.
     */
    private ImageBufferPool imageBufferPool = new ImageBufferPool();

    long createTime = System.currentTimeMillis();

    /**
     * createBrowser must run before the init methods, because each listener captures browserId
     * when it is registered. The children are added first so that popupCanvas starts out above
     * viewCanvas.
     */
    public ChromeWebView() {
        getChildren().addAll(viewCanvas, popupCanvas);
        browserId = CefLib.createBrowser();
        engine = new ChromeWebEngine(this);

        initRenderListeners();
        initContextMenuListener();
        initMouseMoveHandlers();
        initMouseClickHandlers();
        initDragHandlers();
        initKeyHandlers();

        initContextMenu();
    }

    public ChromeWebEngine getEngine() {
        return engine;
    }

    public void layoutChildren() {
        int width = (int) getWidth();
        int height = (int) getHeight();
        logger.debug("WebView layoutChildren: width:{}, height:{}\n", width, height);

        // Frames are 4 bytes per pixel, so 800x600 needs 1,920,000 bytes. The pool is rebuilt only
        // when the view needs more than the current buffers hold, to the larger of the primary
        // screen and the view.
        if (width * height * 4 > imageBufferPool.getCurrentBufferSize()) {
            imageBufferPool.updateBufferSize(width * height * 4);
        }

        // The canvas is given the pane's truncated integer size and the browser the same size, so
        // full frames line up with the canvas pixel for pixel.
        viewCanvas.setLayoutX(0);
        viewCanvas.setLayoutY(0);
        viewCanvas.setWidth(width);
        viewCanvas.setHeight(height);
        CefLib.resize(browserId, width, height);
    }
    
    /**
     * Asks the browser for a size one pixel smaller in each direction (800x600 becomes 799x599)
     * and leaves the canvas and the buffer pool unchanged.
     */
    public void fixLayout() {
    	int width = (int) getWidth() - 1;
        int height = (int) getHeight() - 1;
        CefLib.resize(browserId, width, height);
    }

    public void setContextMenuEnabled(boolean contextMenuEnabled) {
        this.contextMenuEnabled = contextMenuEnabled;
    }

    public void requestFocus() {
        viewCanvas.requestFocus();
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        // Throws if called off the JavaFX application thread.
        Toolkit.getToolkit().checkFxUserThread();

        // Converts the factor to a base-1.2 logarithm, so 1.0 gives level 0, 1.2 gives 1 and 1.44
        // gives 2. A zoom of 0 gives negative infinity, and a negative zoom gives NaN.
        double logZoom = Math.log(zoom) / Math.log(1.2);
        CefLib.setZoomLevel(browserId, logZoom);
        this.zoom = zoom;
    }

    public void dispose() {
        viewCanvas.getGraphicsContext2D().clearRect(0, 0, viewCanvas.getWidth(), viewCanvas.getHeight());
        imageBufferPool = null;
        // Listeners are detached from the shared handlers before the browser is closed.
        removeListeners();

        CefLib.closeBrowser(browserId);

        engine.dispose();
        disposed = true;
        System.gc();
    }

    /**
     * Runs dispose from the finalizer only if dispose has not already set the disposed flag.
     */
    @Override
    protected void finalize() throws Throwable {
        logger.debug("chromeWebView 被回收....");
        if (!disposed) {
            dispose();
        }
    }

    private void initContextMenuListener() {
        ContextMenuHandler contextMenuHandler = ChromeCore.getContextMenuHandler();

        contextMenuListener = new ContextMenuEventAdapter() {

            @Override
            public void handle(ContextMenuEvent event) {
                // Visibility is read from the engine's history flags each time the browser asks
                // for a menu, so the items match the current history.
                forwardMenuItem.setVisible(engine.canGoForward);
                backMenuItem.setVisible(engine.canGoBack);

                // The event coordinate is relative to the canvas and is added to the canvas's
                // screen origin. With the canvas at screen (100, 50) and the event at (20, 30),
                // the menu opens at (120, 80).
                Point2D screenPoint = viewCanvas.localToScreen(0, 0).add(event.getCoordinate());

                // When the menu is disabled, the item visibility is still updated but nothing is
                // shown.
                if (contextMenuEnabled) {
                    contextMenu.show(viewCanvas, screenPoint.getX(), screenPoint.getY());
                }
            }
        };
        contextMenuListener.setBrowserId(browserId);
        contextMenuHandler.addContextMenuEventListener(contextMenuListener);
    }

    /**
     * Builds three items that call goForward, goBack and reload on the engine.
     */
    private void initContextMenu() {
        contextMenu = new ContextMenu();
        contextMenu.setHideOnEscape(true);

        forwardMenuItem = new MenuItem("前进");
        contextMenu.getItems().add(forwardMenuItem);
        forwardMenuItem.setOnAction(event -> engine.goForward());

        backMenuItem = new MenuItem("后退");
        contextMenu.getItems().add(backMenuItem);
        backMenuItem.setOnAction(event -> engine.goBack());

        MenuItem item = new MenuItem("重新加载");
        contextMenu.getItems().add(item);
        item.setOnAction(event -> engine.reload());
    }

    private void initRenderListeners() {
        RenderHandler renderHandler = ChromeCore.getRenderHandler();

        paintListener = new PaintEventAdapter() {

            @Override
            public void handle(PaintEvent event) {
                onPaint(event);
            }
        };
        paintListener.setBrowserId(browserId);
        renderHandler.addPaintEventListener(paintListener);

        popupShowListener = new PopupShowEventAdapter() {

            @Override
            public void handle(PopupShowEvent event) {
                // A hide only sends popupCanvas behind viewCanvas without clearing it. The popup
                // is brought forward again by onPaint when a popup frame arrives.
                if (!event.isShow()) {
                    popupCanvas.toBack();
                }
            }
        };
        popupShowListener.setBrowserId(browserId);
        renderHandler.addPopupShowEventListener(popupShowListener);

        cursorChangeListener = new CursorChangeEventAdapter() {

			@Override
			public void handle(CursorChangeEvent event) {
				viewCanvas.setCursor(event.getCursor());
			}
        };
        cursorChangeListener.setBrowserId(browserId);
        renderHandler.addCursorChangeEventListener(cursorChangeListener);
        
        updateDragCursorListener = new UpdateDragCursorEventAdapter() {
        	
        	@Override
        	public void handle(UpdateDragCursorEvent event) {
        		viewCanvas.setCursor(event.getCursor());
        	}
        };
        updateDragCursorListener.setBrowserId(browserId);
        renderHandler.addUpdateDragCursorEventListener(updateDragCursorListener);
        
        startDraggingListener = new StartDraggingEventAdapter() {
        	
        	@Override
        	public void handle(StartDraggingEvent event) {
        		dragging = true;
        	}
        };
        startDraggingListener.setBrowserId(browserId);
        renderHandler.addStartDraggingEventListener(startDraggingListener);
    }

    /**
     * Each listener is removed from the same shared handler it was added to. The null checks skip
     * any listener that was never created.
     */
    private void removeListeners() {
        if (paintListener != null) {
            ChromeCore.getRenderHandler().removePaintEventListener(paintListener);
        }

        if (popupShowListener != null) {
            ChromeCore.getRenderHandler().removePopupShowEventListener(popupShowListener);
        }

        if (cursorChangeListener != null) {
            ChromeCore.getRenderHandler().removeCursorChangeEventListener(cursorChangeListener);
        }

        if (updateDragCursorListener != null) {
            ChromeCore.getRenderHandler().removeUpdateDragCursorEventListener(updateDragCursorListener);
        }

        if (startDraggingListener != null) {
            ChromeCore.getRenderHandler().removeStartDraggingEventListener(startDraggingListener);
        }

        if (contextMenuListener != null) {
            ChromeCore.getContextMenuHandler().removeContextMenuEventListener(contextMenuListener);
        }
    }

    private void initMouseMoveHandlers() {
        // While a drag started by the browser is active, moves with a button held are sent as
        // drag-over. Otherwise they are sent as mouse moves with the left-button flag. Fractional
        // coordinates are truncated.
        this.setOnMouseDragged(event -> {
            if (browserId == 0) {
                return;
            }

            int x = (int) event.getX();
            int y = (int) event.getY();

            if (dragging) {
                CefLib.dragTargetDragOver(browserId, x, y);
            } else {
                CefLib.sendMouseMoveEvent(browserId, x, y, Constants.EVENTFLAG_LEFT_MOUSE_BUTTON, false);
            }
        });

        this.setOnMouseMoved(event -> {
            if (browserId == 0) {
                return;
            }

            int x = (int) event.getX();
            int y = (int) event.getY();
            CefLib.sendMouseMoveEvent(browserId, x, y, Constants.EVENTFLAG_NONE, false);
        });

        this.setOnScroll(event -> {
            if (browserId == 0) {
                return;
            }

            int x = (int) event.getX();
            int y = (int) event.getY();
            // The delta is multiplied before the cast, so a delta of 2.7 becomes (int) 10.8 = 10 and
            // a touchpad's 0.5 still scrolls 2.
            int deltaX = (int) (event.getDeltaX() * 4);
            int deltaY = (int) (event.getDeltaY() * 4);
            CefLib.sendMouseWheelEvent(browserId, x, y, deltaX, deltaY);
        });
    }

    private void initMouseClickHandlers() {
        // Focuses the canvas, because the key handlers are registered on viewCanvas and not on the
        // pane.
        this.setOnMouseClicked( event -> {
            viewCanvas.requestFocus();
        });

        this.setOnMousePressed(event -> {
            if (browserId == 0) {
                return;
            }

            int x = (int) event.getX();
            int y = (int) event.getY();
            int buttonType = getMouseButtonType(event);
            CefLib.sendMouseClickEvent(browserId, x, y, buttonType, false);

            // A primary press also closes any open context menu.
            if (MouseButton.PRIMARY == event.getButton()) {
                contextMenu.hide();
            }
        });

        this.setOnMouseReleased( event -> {
            if (browserId == 0) {
                return;
            }

            int x = (int) event.getX();
            int y = (int) event.getY();

            // A release during a browser drag drops at the pointer and restores the default
            // cursor. Only otherwise is a mouse-up sent with the same button mapping as the press.
            if (dragging) {
                dragging = false;
                CefLib.dragTargetDrop(browserId, x, y);
                viewCanvas.setCursor(Cursor.DEFAULT);
            } else {
                int buttonType = getMouseButtonType(event);
                CefLib.sendMouseClickEvent(browserId, x, y, buttonType, true);
            }
        });
    }

    private void initDragHandlers() {
        this.setOnDragEntered(event -> {
            int x = (int) event.getX();
            int y = (int) event.getY();
            String string = event.getDragboard().getString();
            // The enter is forwarded only when the dragboard carries string content.
            if (string != null) {
            	CefLib.dragTargetDragEnter(browserId, x, y, string);
            }
        });

        this.setOnDragOver( event -> {
            // Accepting every transfer mode lets JavaFX allow a drop anywhere over the pane.
            event.acceptTransferModes(TransferMode.ANY);
            int x = (int) event.getX();
            int y = (int) event.getY();
            CefLib.dragTargetDragOver(browserId, x, y);
        });

        this.setOnDragDropped( event -> {
            int x = (int) event.getX();
            int y = (int) event.getY();
            CefLib.dragTargetDrop(browserId, x, y);
            viewCanvas.setCursor(Cursor.DEFAULT);
        });
    }

    private void initKeyHandlers() {
        // The pane itself takes no focus. Keyboard input is meant to reach viewCanvas.
        this.setFocusTraversable(false);

        // Consuming TAB and the arrow keys stops them from bubbling beyond the canvas, so the
        // scene does not use them to move focus. The canvas's own onKeyPressed handler still runs
        // and forwards them.
        viewCanvas.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            KeyCode code = event.getCode();
            if (code == KeyCode.TAB || code.isArrowKey()) {
                event.consume();
            }
        });

        viewCanvas.setOnKeyTyped(event -> {
            String character = event.getCharacter();
            // Only the first UTF-16 unit of the typed text is sent.
            char keyChar = character.charAt(0);
            // The second argument distinguishes typed (KEYEVENT_CHAR), pressed (KEYEVENT_KEYDOWN)
            // and released (KEYEVENT_KEYUP) events.
            CefLib.sendKeyEvent(browserId, Constants.KEYEVENT_CHAR, Constants.EVENTFLAG_NONE, keyChar, 1,false);
        });

        viewCanvas.setOnKeyPressed(event -> {
            KeyCode code = event.getCode();
            // JavaFX key codes are mapped to Windows virtual key codes before being sent.
            int windowsKeyCode = KeyCodeUtils.getWindowsKeyCode(code);
            int modifiers = getKeyModifiers(event);
            CefLib.sendKeyEvent(browserId, Constants.KEYEVENT_KEYDOWN, modifiers, windowsKeyCode, 1, false);
        });

        viewCanvas.setOnKeyReleased(event -> {
            KeyCode code = event.getCode();
            int windowsKeyCode = KeyCodeUtils.getWindowsKeyCode(code);
            int modifiers = getKeyModifiers(event);
            CefLib.sendKeyEvent(browserId, Constants.KEYEVENT_KEYUP, modifiers, windowsKeyCode, 1, false);
        });
    }

    private void onPaint(PaintEvent event) {
        ByteBuffer buffer = event.getBuffer();
        // Rewinding makes the reads start at byte 0 whatever position the buffer was left at.
        buffer.rewind();
        int width = event.getWidth();
        int height = event.getHeight();
        Rectangle dirtyRect = event.getDirtyRect();
        int x = dirtyRect.x;
        int y = dirtyRect.y;
        int dirtyWidth = dirtyRect.width;
        int dirtyHeight = dirtyRect.height;

        // Popup frames are copied whole into a new array and written with a stride of dirtyWidth *
        // 4. The canvas is moved and sized to the dirty rectangle first, and then raised above the
        // main view.
        if (event.isPopup()) {
            popupCanvas.setLayoutX(x);
            popupCanvas.setLayoutY(y);
            popupCanvas.setWidth(dirtyWidth);
            popupCanvas.setHeight(dirtyHeight);
            byte[] pixels = new byte[buffer.capacity()];
            buffer.get(pixels);
            popupCanvas.getGraphicsContext2D().getPixelWriter()
                    .setPixels(0, 0, dirtyWidth, dirtyHeight,
                            PixelFormat.getByteBgraInstance(), pixels, 0, dirtyWidth * 4);
            popupCanvas.toFront();
        } else {
            byte[] imageBuffer = imageBufferPool.getImageBuffer();
            // 如果脏区域是整个区域，则直接填充
            if (width == dirtyWidth && height == dirtyHeight) {
                // For a full frame the whole buffer goes into the pooled array. An 800x600 frame
                // is 1,920,000 bytes, which fits because layoutChildren keeps the pool at least
                // width * height * 4 bytes.
                buffer.get(imageBuffer, 0, buffer.capacity());
                writePixels(viewCanvas, 0, 0, width, height, imageBuffer);
            } else {
                // For a partial update, each dirty row is read from its offset in the full-width
                // frame and packed tightly into the pooled array. With width 800, x 10 and y 20,
                // row 0 starts at (20 * 800 + 10) * 4 = 64,040.
                byte[] row = new byte[dirtyWidth * 4];
                for (int i = 0; i < dirtyHeight; i++) {
                    buffer.position(((y + i) * width + x) * 4);
                    buffer.get(row, 0, dirtyWidth * 4);
                    System.arraycopy(row, 0, imageBuffer, dirtyWidth * i * 4, dirtyWidth * 4);
                }

                // The packed rows are written at the dirty origin, with rows dirtyWidth pixels
                // wide.
                writePixels(viewCanvas, x, y, dirtyWidth, dirtyHeight, imageBuffer);
            }
        }
    }

    /**
     * Maps primary to 0, middle to 1 and secondary to 2. Any other button value is sent as 0, the
     * same as primary.
     */
    private int getMouseButtonType(MouseEvent event) {
        switch (event.getButton()) {
            case PRIMARY:
                return 0;
            case MIDDLE:
                return 1;
            case SECONDARY:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * The flags are combined with OR, so Ctrl+Shift gives CONTROL_DOWN | SHIFT_DOWN. The plain
     * assignment for Control is enough because modifiers starts at EVENTFLAG_NONE.
     */
    private int getKeyModifiers(KeyEvent event) {
        int modifiers = Constants.EVENTFLAG_NONE;
        if (event.isControlDown()) {
            modifiers = Constants.EVENTFLAG_CONTROL_DOWN;
        }
        if (event.isShiftDown()) {
            modifiers |= Constants.EVENTFLAG_SHIFT_DOWN;
        }
        if (event.isAltDown()) {
            modifiers |= Constants.EVENTFLAG_ALT_DOWN;
        }

        return modifiers;
    }

    /**
     * Calls the pixel writer's non-public writePixelBuffer through reflection. getDeclaredMethod
     * finds it only if the writer's exact runtime class declares it. Any exception is logged as a
     * warning and that frame is not drawn.
     */
    private void writePixels(Canvas canvas, int x, int y, int width, int height, byte[] pixels) {
        try {
            PixelWriter pixelWriter = canvas.getGraphicsContext2D().getPixelWriter();
            if (writePixelBufferMethod == null) {
                writePixelBufferMethod = pixelWriter.getClass().getDeclaredMethod("writePixelBuffer", int.class, int.class, int.class, int.class, byte[].class);
                writePixelBufferMethod.setAccessible(true);
            }
            writePixelBufferMethod.invoke(pixelWriter, x, y, width, height, pixels);
        } catch (Exception e) {
            logger.warn("写入canvas像素缓冲区失败", e);
        }
    }

    /**
     * Holds four equally sized arrays, handed out in turn so that consecutive paints use different
     * arrays. The starting size is the primary screen's pixel count times 4, so 1920x1080 gives
     * 8,294,400 bytes.
     */
    private class ImageBufferPool {

        private int count = 0;

        private final int ITEM_SIZE = 4;

        private List<byte[]> list = new ArrayList<>(ITEM_SIZE);

        private int currentBufferSize = 0;

        public ImageBufferPool() {
            int computeBufferSize = computeBufferSize();
            for (int i = 0; i < ITEM_SIZE; i++) {
                list.add(new byte[computeBufferSize]);
            }
            currentBufferSize = computeBufferSize;
        }

        public void updateBufferSize(int requiredSize) {
            // All four arrays are replaced. The new size is the larger of the screen size and the
            // requested size.
            list.clear();
            int computeBufferSize = Math.max(computeBufferSize(), requiredSize);
            for (int i = 0; i < ITEM_SIZE; i++) {
                list.add(new byte[computeBufferSize]);
            }

            logger.debug("更新图像缓冲区: size:{}", computeBufferSize);
            currentBufferSize = computeBufferSize;
        }

        public byte[] getImageBuffer() {
            // count modulo 4 cycles through indexes 0, 1, 2, 3 and back to 0.
            int i = count % ITEM_SIZE;
            count ++;
            return list.get(i);
        }

        public int getCurrentBufferSize() {
            return currentBufferSize;
        }

        private int computeBufferSize() {
            Rectangle2D bounds = Screen.getPrimary().getBounds();
            // Each screen dimension is rounded up separately before the multiplication.
            return (int) Math.ceil(bounds.getWidth()) * (int) Math.ceil(bounds.getHeight()) * 4;
        }
    }
}
