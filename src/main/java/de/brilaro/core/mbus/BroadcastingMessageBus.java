package de.brilaro.core.mbus;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Channels of calls: {@link #publish(String, Class)} gives a proxy of an interface whose calls go, on the calling
 * thread, to every live subscriber of that channel and interface. Subscribers are held weakly.
 */
public class BroadcastingMessageBus {

    private final Map<Long, Subscription> mSubscriptions = new LinkedHashMap<>();
    private long mNextId = 1;

    private static class Subscription {
        final String mChannel;
        final Class<?> mInterface;
        final WeakReference<Object> mSubscriber;

        Subscription(String channel, Class<?> iface, Object subscriber) {
            mChannel = channel;
            mInterface = iface;
            mSubscriber = new WeakReference<>(subscriber);
        }
    }

    /**
     * @return a proxy delivering each call to the subscribers; a result is the last subscriber's, or the type's
     * default without subscribers
     */
    public <I> I publish(final String channel, final Class<I> iface) {
        Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                if (method.getName().equals("equals")) {
                    return p == args[0];
                }
                return method.invoke(channel + "/" + iface.getName(), args);
            }
            Object result = MessageBusFactory.defaultValue(method.getReturnType());
            for (Object s : subscribers(channel, iface)) {
                result = invoke(method, s, args);
            }
            return result;
        });
        return iface.cast(proxy);
    }

    /**
     * Subscribes the object to the channel, as long as it is referenced elsewhere.
     *
     * @return the handle for {@link #unsubscribe(long)}
     */
    public synchronized <I> long subscribeWeakly(String channel, Class<I> iface, I subscriber) {
        long id = mNextId++;
        mSubscriptions.put(id, new Subscription(channel, iface, subscriber));
        return id;
    }

    public synchronized void unsubscribe(long handle) {
        mSubscriptions.remove(handle);
    }

    private synchronized List<Object> subscribers(String channel, Class<?> iface) {
        List<Object> list = new ArrayList<>();
        mSubscriptions.values().removeIf(s -> s.mSubscriber.get() == null);
        for (Subscription s : mSubscriptions.values()) {
            Object o = s.mSubscriber.get();
            if (o != null && s.mChannel.equals(channel) && s.mInterface == iface) {
                list.add(o);
            }
        }
        return list;
    }

    static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
