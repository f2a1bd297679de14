// Stand-in for Jetty's logging facade (org.eclipse.jetty:jetty-util 9.x, whose log package later releases
// dropped): Log.getLogger(name) gives a Logger writing through slf4j.
package org.eclipse.jetty.util.log;

public final class Log {

    private Log() {
    }

    public static Logger getLogger(String name) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(name));
    }

    public static Logger getLogger(Class<?> type) {
        return getLogger(type.getName());
    }
}
