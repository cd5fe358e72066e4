/*
 * Carries the startup options that CefLib.init receives: log level and log file, cache and
 * subprocess paths, and extra command-line switches. The constructor sets the defaults: verbose
 * logging, a log file named cef.log resolved against the working directory when the object is
 * built, and an empty switch map. The two paths stay null until they are set.
 */
package io.elneno.jni;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CefSetting {

    public static final int LOG_SEVERITY_DEFAULT = 0;
    public static final int LOG_SEVERITY_VERBOSE = 1;
    public static final int LOG_SEVERITY_INFO = 2;
    public static final int LOG_SEVERITY_WARNING = 3;
    public static final int LOG_SEVERITY_ERROR = 4;
    public static final int LOG_SEVERITY_DISABLE = 99;

    private String browserSubProcessPath;
    private int logSeverity;
    private String logFilePath;
    private String cachePath;
    /**
     * getCommandLines hands out this live map rather than a copy, so callers add switches by
     * putting entries into the returned map.
     */
    private HashMap<String, String> commandLines;

    public CefSetting() {
        commandLines = new HashMap<>();
        logSeverity = LOG_SEVERITY_VERBOSE;
        logFilePath = new File("cef.log").getAbsolutePath();
    }

    public String getBrowserSubProcessPath() {
        return browserSubProcessPath;
    }

    public void setBrowserSubProcessPath(String browserSubProcessPath) {
        this.browserSubProcessPath = browserSubProcessPath;
    }

    public int getLogSeverity() {
        return logSeverity;
    }

    /**
     * Accepts any int without checking it; only the LOG_SEVERITY_* values above have names.
     */
    public void setLogSeverity(int logSeverity) {
        this.logSeverity = logSeverity;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public Map<String, String> getCommandLines() {
        return commandLines;
    }

}
