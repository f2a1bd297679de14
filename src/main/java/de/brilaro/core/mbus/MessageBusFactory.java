package de.brilaro.core.mbus;

/**
 * The process-wide message buses.
 */
public final class MessageBusFactory {

    private static final MessageBus sStandardBus = new MessageBus();
    private static final BroadcastingMessageBus sStandardBroadcastingBus = new BroadcastingMessageBus();

    private MessageBusFactory() {
    }

    /**
     * @return the bus of named services, one implementation per name
     */
    public static MessageBus getStandardBus() {
        return sStandardBus;
    }

    /**
     * @return the bus delivering calls on a channel to all its subscribers
     */
    public static BroadcastingMessageBus getStandardBroadcastingBus() {
        return sStandardBroadcastingBus;
    }

    static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        return 0;
    }
}
