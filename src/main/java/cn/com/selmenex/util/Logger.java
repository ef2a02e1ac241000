/*
 * Static wrapper over the java.util.logging logger cn.com.selmenex; debug logs at FINE, which
 * appears only when that level is enabled.
 */
package cn.com.selmenex.util;

/**
 * <p>描述：系统日志</p>
 */
public class Logger {
    private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger("cn.com.selmenex");

    public static void info(String message) {
        log.info(message);
    }

    public static void debug(String message) {
        log.fine(message);
    }
}
