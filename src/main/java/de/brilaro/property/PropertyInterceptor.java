package de.brilaro.property;

/**
 * Asked before an assignment: accepts the value (possibly another one) or rejects it.
 */
public interface PropertyInterceptor<T> {
    InterceptionResult onAssign(PropertyWrite<? extends T> property, T oldValue, T newValue);

    final class InterceptionResult {
        private static final InterceptionResult REJECTED = new InterceptionResult(true, null);
        private final boolean rejected;
        private final Object value;

        private InterceptionResult(boolean rejected, Object value) {
            this.rejected = rejected;
            this.value = value;
        }

        public static InterceptionResult accept(Object value) {
            return new InterceptionResult(false, value);
        }

        public static InterceptionResult reject() {
            return REJECTED;
        }

        public boolean isRejected() {
            return rejected;
        }

        public Object getValue() {
            return value;
        }
    }
}
