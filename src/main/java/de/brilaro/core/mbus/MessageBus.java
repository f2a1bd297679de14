package de.brilaro.core.mbus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.mbus.meta.BufferedInvocation;

/**
 * Named services: one implementation per name, held weakly, reached through the proxy of
 * {@link #getService(String, Class)}. Without a registered service a call is dropped; calls of methods marked
 * {@link BufferedInvocation} are kept instead: void ones are delivered when a service registers, the others wait
 * for it.
 */
public class MessageBus {

    private final Map<String, WeakReference<Object>> mServices = new HashMap<>();
    private final Map<String, List<Runnable>> mBuffered = new HashMap<>();

    /**
     * Registers the service under the name (replacing an earlier one), as long as it is referenced elsewhere,
     * and delivers the calls buffered for the name.
     */
    public <I> void registerServiceWeakly(String name, Class<I> iface, I service) {
        List<Runnable> buffered;
        synchronized (this) {
            mServices.put(name, new WeakReference<>(service));
            buffered = mBuffered.remove(name);
            notifyAll();
        }
        if (buffered != null) {
            for (Runnable r : buffered) {
                r.run();
            }
        }
    }

    /**
     * @return a proxy calling the service registered under the name at the time of each call
     */
    public <I> I getService(final String name, final Class<I> iface) {
        Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                if (method.getName().equals("equals")) {
                    return p == args[0];
                }
                return method.invoke(name + "/" + iface.getName(), args);
            }
            boolean buffered = method.isAnnotationPresent(BufferedInvocation.class);
            Object service;
            synchronized (this) {
                service = current(name);
                if (service == null && buffered) {
                    if (method.getReturnType() == void.class) {
                        mBuffered.computeIfAbsent(name, k -> new ArrayList<>()).add(() -> deliver(name, method, args));
                        return null;
                    }
                    while ((service = current(name)) == null) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            throw new InterruptedRuntimeException(e);
                        }
                    }
                }
            }
            if (service == null) {
                return MessageBusFactory.defaultValue(method.getReturnType());
            }
            return BroadcastingMessageBus.invoke(method, service, args);
        });
        return iface.cast(proxy);
    }

    private void deliver(String name, Method method, Object[] args) {
        Object service;
        synchronized (this) {
            service = current(name);
        }
        if (service != null) {
            try {
                BroadcastingMessageBus.invoke(method, service, args);
            } catch (Throwable t) {
                org.slf4j.LoggerFactory.getLogger(MessageBus.class).warn("buffered call {} failed", method.getName(), t);
            }
        }
    }

    private Object current(String name) {
        WeakReference<Object> ref = mServices.get(name);
        return ref == null ? null : ref.get();
    }
}
