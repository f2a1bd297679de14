package de.brilaro.xml.serializer.reflection;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the scanned annotation information per class. Lookups of a class not scanned yet scan it
 * on demand.
 */
public class ReflectionCache {
    private static final ReflectionCache sInstance = new ReflectionCache(new AnnotationScanProvider());

    /**
     * ConcurrentHashMap takes no null values, classes without information are kept under NONE.
     */
    private static final ReflectedFieldInformation NONE = new ReflectedFieldInformation(Object.class, null, null);

    private final AnnotationScanProvider mProvider;
    private final ConcurrentHashMap<Class<?>, ReflectedFieldInformation> mCache = new ConcurrentHashMap<>();

    private ReflectionCache(AnnotationScanProvider provider) {
        mProvider = provider;
    }

    public static ReflectionCache getInstance() {
        return sInstance;
    }

    public static ReflectionCache getNewInstance(AnnotationScanProvider provider) {
        return new ReflectionCache(provider);
    }

    public void scan(Class<?> clazz) {
        if (!mCache.containsKey(clazz)) {
            ReflectedFieldInformation info = mProvider.scan(clazz);
            mCache.putIfAbsent(clazz, info == null ? NONE : info);
        }
    }

    /**
     * @return the field information, or null if the class has no annotations of the serializer
     */
    public ReflectedFieldInformation getFieldInformation(Class<?> clazz) {
        scan(clazz);
        ReflectedFieldInformation info = mCache.get(clazz);
        return info == NONE ? null : info;
    }

    /**
     * @return the class information, whose getClassAnnotations() is null for a class without Root
     */
    public ReflectedFieldInformation getClassInformation(Class<?> clazz) {
        scan(clazz);
        ReflectedFieldInformation info = mCache.get(clazz);
        return info == NONE ? new ReflectedFieldInformation(clazz, null, new java.util.ArrayList<AnnotationInformation>()) : info;
    }
}
