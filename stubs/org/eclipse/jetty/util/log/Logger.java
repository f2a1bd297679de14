// Stand-in for Jetty's Logger (jetty-util 9.x): the calls the app makes, passed to slf4j.
package org.eclipse.jetty.util.log;

public class Logger {

    private final org.slf4j.Logger mLog;

    Logger(org.slf4j.Logger log) {
        mLog = log;
    }

    public String getName() {
        return mLog.getName();
    }

    public void info(String msg, Object... args) {
        mLog.info(msg, args);
    }

    public void info(String msg, Throwable thrown) {
        mLog.info(msg, thrown);
    }

    public void debug(String msg, Object... args) {
        mLog.debug(msg, args);
    }

    public void debug(String msg, Throwable thrown) {
        mLog.debug(msg, thrown);
    }

    public void warn(String msg, Object... args) {
        mLog.warn(msg, args);
    }

    public void warn(String msg, Throwable thrown) {
        mLog.warn(msg, thrown);
    }
}
