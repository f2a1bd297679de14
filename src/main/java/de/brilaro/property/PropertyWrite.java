package de.brilaro.property;

/**
 * Write access: set runs the interceptors, which may alter or reject the value, then the observers.
 */
public interface PropertyWrite<T> extends PropertyRead<T> {
    void set(T value) throws OutOfRangeException;

    void invalidate();

    void addObserver(PropertyObserver<? super T> observer);

    void removeObserver(PropertyObserver<? super T> observer);

    void addInterceptor(PropertyInterceptor<? super T> interceptor);

    void removeInterceptor(PropertyInterceptor<? super T> interceptor);
}
