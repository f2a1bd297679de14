package de.brilaro.core.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.ServiceLoader;

/**
 * Keeps open JDBC connections to one database: {@link #getConnection()} hands out an idle one or opens a new one,
 * and closing a handed-out connection gives it back for reuse.
 */
public class ConnectionPool {

    private final String mUrl;
    private final Deque<Connection> mIdle = new ArrayDeque<>();

    /**
     * @param jdbcUrl the database, e.g. "jdbc:h2:/path/to/db"
     */
    public ConnectionPool(String jdbcUrl) {
        mUrl = jdbcUrl;
    }

    public Connection getConnection() throws SQLException {
        Connection c;
        synchronized (mIdle) {
            c = mIdle.poll();
        }
        if (c == null || c.isClosed()) {
            c = open(mUrl);
        }
        final Connection raw = c;
        InvocationHandler h = new InvocationHandler() {
            private boolean mReturned;

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                if (name.equals("close") && method.getParameterCount() == 0) {
                    synchronized (this) {
                        if (mReturned) {
                            return null;
                        }
                        mReturned = true;
                    }
                    if (!raw.getAutoCommit()) {
                        raw.rollback();
                        raw.setAutoCommit(true);
                    }
                    synchronized (mIdle) {
                        mIdle.push(raw);
                    }
                    return null;
                }
                if (name.equals("isClosed") && method.getParameterCount() == 0) {
                    synchronized (this) {
                        if (mReturned) {
                            return true;
                        }
                    }
                }
                try {
                    return method.invoke(raw, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, h);
    }

    /**
     * Opens through the JDBC drivers that this class's loader sees: a driver that another class loader of the same
     * process registered first would otherwise hide them from DriverManager.
     */
    private static Connection open(String url) throws SQLException {
        for (Driver driver : ServiceLoader.load(Driver.class, ConnectionPool.class.getClassLoader())) {
            if (driver.acceptsURL(url)) {
                return driver.connect(url, new Properties());
            }
        }
        return DriverManager.getConnection(url);
    }
}
