/*
 * Starts and stops the embedded CEF runtime and owns one instance of each browser event handler.
 * The handlers are created in the static initializer and handed out through the getters. init()
 * builds settings for the platform folder and delegates to init(File, CefSetting). That overload
 * extracts the binaries and loads the DLLs once. Then, on the JavaFX thread, it initializes CEF,
 * registers the handlers and pumps the CEF message loop about every 10 ms through the shared
 * thread pool. dispose stops the pump, shuts CEF down and clears the handlers; after that the
 * getters return null.
 */
package io.elneno.web;

import io.elneno.jni.CefLib;
import io.elneno.jni.CefSetting;
import io.elneno.jni.handler.ContextMenuHandler;
import io.elneno.jni.handler.DisplayHandler;
import io.elneno.jni.handler.DownloadHandler;
import io.elneno.jni.handler.LifeSpanHandler;
import io.elneno.jni.handler.LoadHandler;
import io.elneno.jni.handler.MessageRouterHandler;
import io.elneno.jni.handler.RenderHandler;
import io.elneno.jni.handler.RequestHandler;
import io.elneno.jni.handler.ResourceHandler;
import io.elneno.util.BinaryFileUtils;
import io.elneno.util.ThreadPoolUtils;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 内核上下文
 */
public class ChromeCore {

    private static final Logger LOG = LoggerFactory.getLogger(ChromeCore.class);

    /**
     * Used both to select the extraction folder and to name the DLL folder, e.g.
     * bin/elneno-76.0.0/win64, so both must agree.
     */
    private static final String VERSION = "76.0.0";

    private static RenderHandler renderHandler;

    private static LoadHandler loadHandler;

    private static MessageRouterHandler messageRouterHandler;

    private static DisplayHandler displayHandler;

    private static ResourceHandler resourceHandler;

    private static ContextMenuHandler contextMenuHandler;

    private static DownloadHandler downloadHandler;

    private static LifeSpanHandler lifeSpanHandler;

    private static RequestHandler requestHandler;

    /**
     * 动态库是否已经加载过
     */
    private static boolean nativeLibsLoaded = false;

    /**
     * 是否初始化，初始化只能执行一次
     */
    private static boolean initialized = false;

    static {
        contextMenuHandler = new ContextMenuHandler();
        displayHandler = new DisplayHandler();
        downloadHandler = new DownloadHandler();
        lifeSpanHandler = new LifeSpanHandler();
        loadHandler = new LoadHandler();
        messageRouterHandler = new MessageRouterHandler();
        renderHandler = new RenderHandler();
        resourceHandler = new ResourceHandler();
        requestHandler = new RequestHandler();
    }

    public static RenderHandler getRenderHandler() {
        return renderHandler;
    }

    public static LoadHandler getLoadHandler() {
        return loadHandler;
    }

    public static MessageRouterHandler getMessageRouterHandler() {
        return messageRouterHandler;
    }

    public static DisplayHandler getDisplayHandler() {
        return displayHandler;
    }

    public static ResourceHandler getResourceHandler() {
        return resourceHandler;
    }

    public static ContextMenuHandler getContextMenuHandler() {
        return contextMenuHandler;
    }

    public static DownloadHandler getDownloadHandler() {
        return downloadHandler;
    }

    public static LifeSpanHandler getLifeSpanHandler() {
        return lifeSpanHandler;
    }

    public static RequestHandler getRequestHandler() {
        return requestHandler;
    }

    public static void init() throws IOException {
        File platformLibDir = null;
        // Same architecture rule as BinaryFileUtils, so the DLLs load from the folder they were
        // extracted into.
        if (Objects.equals("x86", System.getProperty("os.arch"))) {
            platformLibDir = new File("bin/elneno-" + VERSION + "/win32");
        } else {
            platformLibDir = new File("bin/elneno-" + VERSION + "/win64");
        }
        // 初始化配置参数
        CefSetting cefSetting = new CefSetting();
        // Paths use backslashes and resolve against the working directory, so this layout assumes
        // Windows.
        cefSetting.setBrowserSubProcessPath(platformLibDir.getAbsolutePath() + "\\elneno-sub.exe");
        cefSetting.setLogSeverity(CefSetting.LOG_SEVERITY_ERROR);
        cefSetting.setLogFilePath(new File("workspace\\jfxcef\\cef.log").getAbsolutePath());
        cefSetting.setCachePath(new File("workspace\\jfxcef\\cache").getAbsolutePath());
        // 同源策略默认开启, 只有 -Delneno.disableWebSecurity=true 时才关闭
        if (Boolean.getBoolean("elneno.disableWebSecurity")) {
            cefSetting.getCommandLines().put("disable-web-security", null);

            cefSetting.getCommandLines().put("allow-file-access-from-files", null);
            cefSetting.getCommandLines().put("allow-running-insecure-content", null);
        }
        init(platformLibDir, cefSetting);
    }

    /**
     * 初始化，只能调用一次
     *
     * @param binDir      dll目录
     * @param cefSettings 配置
     */
    public static void init(File binDir, CefSetting cefSettings) throws IOException {
        // Runs on every call, even when already initialized; its marker checks keep repeat calls
        // to a few file-existence tests.
        BinaryFileUtils.unZip(VERSION);
        // 初始化只能执行一次
        if (initialized) {
            return;
        }
        // If loading throws, initialized stays false, so a later call tries again.
        loadNativeLibraries(binDir);
        // Set before the queued startup task runs, so a second init call made meanwhile returns
        // early.
        initialized = true;
        // 在JavaFX线程上初始化CEF
        Platform.runLater(() -> {
            // CEF初始化
            CefLib.init(cefSettings);
            // 设置处理程序
            CefLib.setLoadHandler(loadHandler);
            CefLib.setRenderHandler(renderHandler);
            CefLib.setMessageRouterHandler(messageRouterHandler);
            CefLib.setDisplayHandler(displayHandler);
            CefLib.setResourceHandler(resourceHandler);
            CefLib.setContextMenuHandler(contextMenuHandler);
            CefLib.setDownloadHandler(downloadHandler);
            CefLib.setLifeSpanHandler(lifeSpanHandler);
            CefLib.setRequestHandler(requestHandler);
            // 处理一次消息循环
            CefLib.doMessageLoopWork();
            // Each tick only posts the pump onto the JavaFX thread, so CEF is always driven from
            // that thread. The 10 ms delay counts from when the posting finishes, not from when
            // the pump runs.
            ThreadPoolUtils.getInstance().scheduleWithFixedDelay(() -> {
                Platform.runLater(() -> {
                    // 消息触发, dispose之后不再触发
                    if (initialized) {
                        // Ticks already queued when dispose runs see the flag cleared and skip the
                        // call.
                        CefLib.doMessageLoopWork();
                    }
                });
            }, 0, 10, TimeUnit.MILLISECONDS);
        });
    }

    /**
     * 加载本地库
     *
     * @param binDir dll目录
     */
    private static void loadNativeLibraries(File binDir) throws IOException {
        if (nativeLibsLoaded) {
            return;
        }
        try {
            // Loaded in array order by absolute path from binDir, with elneno.dll last, after the
            // two CEF libraries.
            String[] names = {"chrome_elf.dll", "libcef.dll", "elneno.dll"};
            for (String name : names) {
                String path = new File(binDir, name).getAbsolutePath();
                LOG.debug("load dll:{}", path);
                System.load(path);
            }
            // Set only after all three loads succeed, so a partial failure retries all three.
            nativeLibsLoaded = true;
        } catch (Exception e) {
            // Failures are rethrown as IOException with the original cause kept.
            throw new IOException("加载本地库失败", e);
        }
    }

    /**
     * 销毁资源
     */
    public static void dispose() {
        // Calling dispose before init, or a second time, does nothing.
        if (!initialized) {
            return;
        }
        // Cleared first so pump tasks still waiting on the JavaFX queue stop calling into CEF.
        initialized = false;
        // The scheduler stops before CEF shuts down, so no new pump ticks are posted.
        ThreadPoolUtils.dispose();
        CefLib.shutdown();
        // Each handler drops its listeners and is then nulled, so its getter returns null
        // afterwards.
        contextMenuHandler.removeAllListeners();
        contextMenuHandler = null;
        displayHandler.removeAllListeners();
        displayHandler = null;
        loadHandler.removeAllListeners();
        loadHandler = null;
        messageRouterHandler.removeAllListeners();
        messageRouterHandler = null;
        renderHandler.removeAllListeners();
        renderHandler = null;
        lifeSpanHandler.removeAllListeners();
        lifeSpanHandler = null;
        requestHandler.removeAllListeners();
        requestHandler = null;
        downloadHandler.removeAllListeners();
        downloadHandler = null;
    }

}
