package de.brilaro.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static logging facade: the tag is a class or a name, the messages go to slf4j.
 */
public final class Log {

    private Log() {
    }

    private static Logger logger(Class<?> tag) {
        return LoggerFactory.getLogger(tag == null ? Log.class : tag);
    }

    private static Logger logger(String tag) {
        return LoggerFactory.getLogger(tag == null ? "Log" : tag);
    }

    public static void d(Class<?> tag, String msg) {
        logger(tag).debug(msg);
    }

    public static void d(String tag, String msg) {
        logger(tag).debug(msg);
    }

    public static void d(Class<?> tag, String msg, Throwable t) {
        logger(tag).debug(msg, t);
    }

    public static void d(String tag, String msg, Throwable t) {
        logger(tag).debug(msg, t);
    }

    public static void i(Class<?> tag, String msg) {
        logger(tag).info(msg);
    }

    public static void i(String tag, String msg) {
        logger(tag).info(msg);
    }

    public static void w(Class<?> tag, String msg) {
        logger(tag).warn(msg);
    }

    public static void w(String tag, String msg) {
        logger(tag).warn(msg);
    }

    public static void w(Class<?> tag, String msg, Throwable t) {
        logger(tag).warn(msg, t);
    }

    public static void w(String tag, String msg, Throwable t) {
        logger(tag).warn(msg, t);
    }

    public static void w(Class<?> tag, Throwable t) {
        logger(tag).warn(String.valueOf(t), t);
    }

    public static void e(Class<?> tag, String msg) {
        logger(tag).error(msg);
    }

    public static void e(String tag, String msg) {
        logger(tag).error(msg);
    }

    public static void e(Class<?> tag, String msg, Throwable t) {
        logger(tag).error(msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        logger(tag).error(msg, t);
    }

    public static void e(Class<?> tag, Throwable t) {
        logger(tag).error(String.valueOf(t), t);
    }

    public static void e(String tag, Throwable t) {
        logger(tag).error(String.valueOf(t), t);
    }
}
