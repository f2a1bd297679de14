package de.brilaro.property;

import de.brilaro.core.json.JSONObject;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import std.Function;
import std.None;
import std.Result;

/**
 * Auto implements property contracts: interfaces whose no-argument methods return a Property,
 * PropertyRead, PropertyWrite or PropertyList (one property per method, named like the method) or
 * another contract (a nested auto implemented object). Initial values and ranges come from the
 * Define* annotations. The instances are dynamic proxies that also implement MetaObject,
 * PropertiesAccessor and AutoPropertiesProxy; their toString is their JSON form.
 */
public final class Properties {

    private static final AutoPropertyImplementor IMPLEMENTOR = new AutoPropertyImplementor();
    private static final List<CustomPrimitive<?>> sCustomPrimitives = new CopyOnWriteArrayList<>();

    private Properties() {
    }

    public static <T> T autoImplement(Class<T> contract) {
        return IMPLEMENTOR.implement(contract);
    }

    public static <T> T create(Class<T> contract) {
        return autoImplement(contract);
    }

    /**
     * Creates an instance of the contract, or for a SuperType contract of the sub contract whose
     * Discriminator matches the JSON, and fills it from the JSON.
     *
     * @throws IllegalArgumentException if the JSON does not fit the contract
     */
    @SuppressWarnings("unchecked")
    public static <T> T readJson(Class<T> contract, JSONObject json) {
        Class<?> target = contract;
        SuperType superType = contract.getAnnotation(SuperType.class);
        if (superType != null) {
            for (Class<?> sub : superType.value()) {
                Discriminator d = sub.getAnnotation(Discriminator.class);
                if (d != null && d.value().equals(json.optString(d.field(), null))) {
                    target = sub;
                    break;
                }
            }
        }
        Object instance = autoImplement(target);
        Result<None, SerializerErr> res = new SerializerJSON().readProperties(IMPLEMENTOR, (Class<Object>) target, instance, json);
        if (res.hasErr()) {
            throw new IllegalArgumentException("cannot read " + target.getName() + ": " + res.getErr());
        }
        return (T) instance;
    }

    /**
     * @return true for instances made by autoImplement/create
     */
    public static boolean isManaged(@Nullable Object obj) {
        return obj != null && Proxy.isProxyClass(obj.getClass()) && Proxy.getInvocationHandler(obj) instanceof Runtime;
    }

    /**
     * A deep copy: managed values and lists are copied, other values are shared.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createCopy(T obj) {
        Runtime src = runtimeOf(obj);
        T copy = (T) autoImplement(src.contract);
        src.copyInto(runtimeOf(copy));
        return copy;
    }

    public static void registerCustomPrimitive(CustomPrimitive<?> primitive) {
        sCustomPrimitives.add(primitive);
    }

    public static List<CustomPrimitive<?>> getCustomPrimitives() {
        return Collections.unmodifiableList(sCustomPrimitives);
    }

    static Runtime runtimeOf(Object instance) {
        return (Runtime) Proxy.getInvocationHandler(instance);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copyValue(Object value) {
        if (isManaged(value)) {
            return createCopy(value);
        }
        if (value instanceof List) {
            List ret = new ArrayList();
            for (Object o : (List) value) {
                ret.add(copyValue(o));
            }
            return ret;
        }
        if (value instanceof Set) {
            Set ret = new HashSet();
            for (Object o : (Set) value) {
                ret.add(copyValue(o));
            }
            return ret;
        }
        return value;
    }

    /**
     * The invocation handler behind an auto implemented instance.
     */
    public static final class Runtime implements InvocationHandler {
        private final Class<?> contract;
        private final ClassDescriptor desc;
        private final Map<String, PropertyDescriptor.AutoObjectProperty<?>> properties = new LinkedHashMap<>();
        private final Map<String, Object> nested = new LinkedHashMap<>();
        private final Map<String, Object> meta = new HashMap<>();
        private Object proxy;

        Runtime(Class<?> contract, ClassDescriptor desc) {
            this.contract = contract;
            this.desc = desc;
        }

        void init(Object proxy) {
            this.proxy = proxy;
            for (PropertyDescriptor pd : desc.getProperties()) {
                if (pd.isAuto()) {
                    nested.put(pd.getName(), IMPLEMENTOR.implement(pd.getReturnType()));
                } else {
                    properties.put(pd.getName(), pd.createProperty(proxy));
                }
            }
        }

        public Class<?> getContract() {
            return contract;
        }

        void copyInto(Runtime dst) {
            for (Map.Entry<String, PropertyDescriptor.AutoObjectProperty<?>> e : properties.entrySet()) {
                dst.properties.get(e.getKey()).setInternalValue(copyValue(e.getValue().get()));
            }
            for (Map.Entry<String, Object> e : nested.entrySet()) {
                runtimeOf(e.getValue()).copyInto(runtimeOf(dst.nested.get(e.getKey())));
            }
        }

        void eachProperty(Function<Boolean, PropertyRead> fn, boolean withNested) {
            walkProperties(fn, withNested);
        }

        private boolean walkProperties(Function<Boolean, PropertyRead> fn, boolean withNested) {
            for (PropertyRead<?> p : properties.values()) {
                if (Boolean.FALSE.equals(fn.apply(p))) {
                    return false;
                }
            }
            if (withNested) {
                for (Object n : nested.values()) {
                    if (!runtimeOf(n).walkProperties(fn, true)) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            Class<?> owner = method.getDeclaringClass();
            String name = method.getName();
            if (owner == Object.class) {
                switch (name) {
                    case "toString":
                        return toJsonString();
                    case "hashCode":
                        return System.identityHashCode(self);
                    case "equals":
                        return self == args[0];
                    default:
                        throw new UnsupportedOperationException(name);
                }
            }
            if (owner == AutoPropertiesProxy.class) {
                return this;
            }
            if (owner == MetaObject.class) {
                synchronized (meta) {
                    if (name.equals("get")) {
                        return meta.get((String) args[0]);
                    }
                    meta.put((String) args[0], args[1]);
                    return null;
                }
            }
            if (owner == PropertiesAccessor.class) {
                @SuppressWarnings("unchecked")
                Function<Boolean, Property> fn = (Function<Boolean, Property>) args[0];
                for (Property<?> p : properties.values()) {
                    if (Boolean.FALSE.equals(fn.apply(p))) {
                        break;
                    }
                }
                return null;
            }
            if (method.isDefault()) {
                return MethodHandles.privateLookupIn(owner, MethodHandles.lookup())
                        .unreflectSpecial(method, owner).bindTo(self).invokeWithArguments(args == null ? new Object[0] : args);
            }
            if (args == null || args.length == 0) {
                Object p = properties.get(name);
                if (p != null) {
                    return p;
                }
                if (nested.containsKey(name)) {
                    return nested.get(name);
                }
            }
            throw new UnsupportedOperationException("not a property of " + contract.getName() + ": " + method);
        }

        @SuppressWarnings("unchecked")
        private String toJsonString() {
            Result<JSONObject, SerializerErr> res = new SerializerJSON().writeProperties(IMPLEMENTOR, (Class<Object>) contract, proxy);
            if (res.isOk()) {
                return res.get().toString();
            }
            return contract.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }
    }

    /**
     * Describes contracts and makes their instances.
     */
    public static final class AutoPropertyImplementor {
        private final Map<Class<?>, ClassDescriptor> mCache = new ConcurrentHashMap<>();

        /**
         * @param parent the descriptor of the contract declaring the contract as nested, or null
         * @param via    the property of the parent leading to the contract, or null
         */
        public ClassDescriptor getDesc(Class<?> type, @Nullable ClassDescriptor parent, @Nullable PropertyDescriptor via) {
            ClassDescriptor desc = mCache.get(type);
            if (desc == null) {
                desc = new ClassDescriptor(type);
                mCache.put(type, desc);
            }
            return desc;
        }

        @SuppressWarnings("unchecked")
        <T> T implement(Class<T> contract) {
            if (!contract.isInterface()) {
                throw new IllegalArgumentException("a property contract must be an interface: " + contract);
            }
            Runtime runtime = new Runtime(contract, getDesc(contract, null, null));
            Object proxy = Proxy.newProxyInstance(contract.getClassLoader(),
                    new Class<?>[]{contract, AutoPropertiesProxy.class, MetaObject.class, PropertiesAccessor.class}, runtime);
            runtime.init(proxy);
            return (T) proxy;
        }
    }

    /**
     * The properties of one contract, sorted by name.
     */
    public static final class ClassDescriptor {
        private final Class<?> contract;
        private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<>();

        ClassDescriptor(Class<?> contract) {
            this.contract = contract;
            // the most specific declaration of each name wins (covariant overrides)
            Map<String, Method> methods = new TreeMap<>();
            for (Method m : contract.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.isDefault() || m.getParameterTypes().length != 0) {
                    continue;
                }
                Method known = methods.get(m.getName());
                if (known == null || known.getDeclaringClass().isAssignableFrom(m.getDeclaringClass())) {
                    methods.put(m.getName(), m);
                }
            }
            for (Method m : methods.values()) {
                Class<?> rt = m.getReturnType();
                boolean isProperty = PropertyRead.class.isAssignableFrom(rt);
                boolean isAuto = !isProperty && rt.isInterface() && !rt.getName().startsWith("java.");
                if (isProperty || isAuto) {
                    properties.put(m.getName(), new PropertyDescriptor(m, isAuto));
                }
            }
        }

        public Collection<PropertyDescriptor> getProperties() {
            return properties.values();
        }

        @Nullable
        public PropertyDescriptor getProperty(String name) {
            return properties.get(name);
        }

        public Class<?> getClassWhichDeclaresProperty() {
            return contract;
        }
    }

    /**
     * One contract method: its property name, value class, initial value and range.
     */
    public static final class PropertyDescriptor {
        private final Method method;
        private final boolean auto;
        private final boolean list;
        private final Class<?> valueClass;
        @Nullable
        private final Class<?> genericReturn;
        private final InitialValueFactory initialValueFactory;
        @Nullable
        private final Comparable<?> min;
        @Nullable
        private final Comparable<?> max;

        PropertyDescriptor(Method method, boolean auto) {
            this.method = method;
            this.auto = auto;
            this.list = PropertyList.class.isAssignableFrom(method.getReturnType());
            if (auto) {
                valueClass = method.getReturnType();
                genericReturn = null;
            } else {
                Type valueType = typeArgument(method.getGenericReturnType());
                Class<?> elementClass = rawClass(typeArgument(valueType));
                if (list) {
                    valueClass = List.class;
                    genericReturn = rawClass(valueType);
                } else {
                    valueClass = rawClass(valueType);
                    genericReturn = Collection.class.isAssignableFrom(valueClass) ? elementClass : null;
                }
            }
            initialValueFactory = createInitialValueFactory();
            DefineInteger di = method.getAnnotation(DefineInteger.class);
            DefineFloat df = method.getAnnotation(DefineFloat.class);
            if (di != null) {
                min = di.min();
                max = di.max();
            } else if (df != null) {
                min = df.min();
                max = df.max();
            } else {
                min = null;
                max = null;
            }
        }

        private static Type typeArgument(Type t) {
            if (t instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) t).getActualTypeArguments();
                if (args.length > 0) {
                    return args[0];
                }
            }
            return Object.class;
        }

        private static Class<?> rawClass(Type t) {
            if (t instanceof Class) {
                return (Class<?>) t;
            }
            if (t instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) t).getRawType();
            }
            return Object.class;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private InitialValueFactory createInitialValueFactory() {
            final DefineInteger di = method.getAnnotation(DefineInteger.class);
            if (di != null) {
                return () -> di.value();
            }
            final DefineFloat df = method.getAnnotation(DefineFloat.class);
            if (df != null) {
                return () -> df.value();
            }
            final DefineString ds = method.getAnnotation(DefineString.class);
            if (ds != null) {
                return () -> ds.value();
            }
            final DefineEnum de = method.getAnnotation(DefineEnum.class);
            if (de != null) {
                final Enum value = Enum.valueOf((Class) valueClass, de.value());
                return () -> value;
            }
            if (list) {
                return ArrayList::new;
            }
            if (method.getAnnotation(DefineCollection.class) != null) {
                if (Set.class.isAssignableFrom(valueClass)) {
                    return HashSet::new;
                }
                return ArrayList::new;
            }
            return () -> null;
        }

        AutoObjectProperty<?> createProperty(Object parent) {
            if (list) {
                return new AutoListProperty<>(this, parent);
            }
            return new AutoObjectProperty<>(this, parent);
        }

        public String getName() {
            return method.getName();
        }

        /**
         * @return true if the method returns a nested contract instead of a property
         */
        public boolean isAuto() {
            return auto;
        }

        public boolean isSuperType() {
            return valueClass.getAnnotation(SuperType.class) != null;
        }

        public boolean needsRecursion() {
            return auto || isSuperType();
        }

        /**
         * @return the class of the value (of the nested contract for auto descriptors)
         */
        public Class<?> getReturnType() {
            return valueClass;
        }

        public Class<?> getReturn() {
            return valueClass;
        }

        /**
         * @return the element class of collection values, else null
         */
        @Nullable
        public Class<?> getGenericReturn() {
            return genericReturn;
        }

        public InitialValueFactory getInitialValueFactory() {
            return initialValueFactory;
        }

        public Object getValueFromInstance(Object instance) {
            Runtime runtime = runtimeOf(instance);
            if (auto) {
                return runtime.nested.get(getName());
            }
            return runtime.properties.get(getName()).get();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public void setValueIntoInstance(Object instance, Object value) {
            Runtime runtime = runtimeOf(instance);
            if (auto) {
                runtime.nested.put(getName(), value);
            } else {
                ((AutoObjectProperty) runtime.properties.get(getName())).set(value);
            }
        }

        public interface InitialValueFactory {
            Object createObject();
        }

        /**
         * The property behind a contract method. A defined range rejects values outside of it.
         */
        public static class AutoObjectProperty<T> extends ObjectProperty<T> implements PropertyWithAnnotations<T>, PropertyWithType, PropertyWithRange<T>, Property<T> {
            final PropertyDescriptor desc;

            @SuppressWarnings("unchecked")
            AutoObjectProperty(final PropertyDescriptor desc, Object parent) {
                super(parent, desc.getName(), (T) desc.initialValueFactory.createObject());
                this.desc = desc;
                if (desc.min != null) {
                    addInterceptor(new PropertyInterceptor<T>() {
                        @Override
                        @SuppressWarnings({"unchecked", "rawtypes"})
                        public InterceptionResult onAssign(PropertyWrite<? extends T> property, T oldValue, T newValue) {
                            if (newValue != null && (((Comparable) desc.min).compareTo(newValue) > 0 || ((Comparable) desc.max).compareTo(newValue) < 0)) {
                                return InterceptionResult.reject();
                            }
                            return InterceptionResult.accept(newValue);
                        }

                        @Override
                        public String toString() {
                            return "range [" + desc.min + ", " + desc.max + "] of " + desc.getName();
                        }
                    });
                }
            }

            @Override
            public <A extends Annotation> A getAnnotation(Class<A> annotationClass) {
                return desc.method.getAnnotation(annotationClass);
            }

            @Override
            public Class<?> getDeclaredClass() {
                return desc.valueClass;
            }

            @Override
            @SuppressWarnings("unchecked")
            public T getDefaultValue() {
                return (T) desc.initialValueFactory.createObject();
            }

            @SuppressWarnings("unchecked")
            void setInternalValue(Object value) {
                setInternal((T) value);
            }
        }

        /**
         * A list property; add and remove assign a changed copy.
         */
        public static class AutoListProperty<E> extends AutoObjectProperty<List<E>> implements PropertyList<E> {
            AutoListProperty(PropertyDescriptor desc, Object parent) {
                super(desc, parent);
            }

            @Override
            public void add(E entry) {
                List<E> cur = get();
                List<E> copy = cur == null ? new ArrayList<E>() : new ArrayList<>(cur);
                copy.add(entry);
                set(copy);
            }

            @Override
            public boolean remove(Object entry) {
                List<E> cur = get();
                if (cur == null || !cur.contains(entry)) {
                    return false;
                }
                List<E> copy = new ArrayList<>(cur);
                copy.remove(entry);
                set(copy);
                return true;
            }

            @Override
            public int size() {
                List<E> cur = get();
                return cur == null ? 0 : cur.size();
            }

            @Override
            public Iterator<E> iterator() {
                List<E> cur = get();
                return cur == null ? Collections.<E>emptyIterator() : cur.iterator();
            }

            @Override
            @SuppressWarnings("unchecked")
            public Class<E> getEntryClass() {
                return (Class<E>) desc.genericReturn;
            }
        }
    }
}
