/*
 * Declares a module's dependencies, exports and start events through static builders and small
 * holder types. ImportsBuilder gathers require entries (plain values) and want entries (Optional
 * values), and create freezes a copy of them into an Imports. A lookup on Imports scans its
 * declarations in list order and returns the first whose declared type is the requested type or a
 * subtype. Each value stays unset until something calls setValue, so get returns null and
 * getOptional returns none until then. Exports holds objects through weak references, optionally
 * pinned by a strong one, and Events.startIf builds an event that starts a module once a matching
 * service reaches a status.
 */
package std.services;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Callable;
import std.Lang;
import std.Optional;

public class ServiceDSL {
    /**
     * Throwing here stops instances being created even through reflection, so the class only works
     * as a namespace for its static members.
     */
    private ServiceDSL() {
        throw new InternalError();
    }

    /**
     * Only pairs the class with the status; nothing is checked or evaluated here.
     */
    public static IfState ifExport(Class<?> c, ServiceContainer.ServiceStatus status) {
        return new IfState(c, status);
    }

    /**
     * Holder for an optional dependency; a value that was never set, or was set to null, comes
     * back as Optional.none.
     */
    private static class ImportsWant implements DeclarationScanner.DeclarationWant {
        private Optional<?> mValue;
        private final Class<?> mType;

        ImportsWant(Class<?> type) {
            mType = type;
        }

        public Class<?> getDeclaredType() {
            return mType;
        }

        public Optional<?> getValue() {
            if (mValue == null) {
                return Optional.none();
            } else {
                return mValue;
            }
        }

        /**
         * Unwraps the Optional, giving the contained value when present and null otherwise.
         */
        public Object getImportedValue() {
            return getValue().isPresent() ? getValue().get() : null;
        }

        public void setValue(Optional<?> value) {
            mValue = value;
        }

        public DeclarationScanner.DeclarationType getType() {
            return DeclarationScanner.DeclarationType.Want;
        }
    }

    /**
     * Holder for a mandatory dependency; both getters return the raw value, which is null until
     * setValue runs.
     */
    private static class ImportsRequire implements DeclarationScanner.DeclarationRequire {
        private Object mValue;
        private final Class<?> mType;

        ImportsRequire(Class<?> type) {
            mType = type;
        }

        public Class<?> getDeclaredType() {
            return mType;
        }

        public void setValue(Object value) {
            mValue = value;
        }

        public Object getValue() {
            return mValue;
        }

        public Object getImportedValue() {
            return mValue;
        }

        public DeclarationScanner.DeclarationType getType() {
            return DeclarationScanner.DeclarationType.Require;
        }
    }

    /**
     * The instance is always reached through the weak reference; when weak is false, mHardRef
     * keeps it reachable so the reference cannot be cleared until freeExport drops the strong
     * link.
     */
    private static class ImplExportsInstance implements DeclarationScanner.DeclarationExport {
        private final WeakReference<Object> mInstance;
        private Object mHardRef;
        private final Callable<Object> mFunc;

        ImplExportsInstance(boolean weak, Object instance) {
            mInstance = new WeakReference<>(instance);
            if (!weak) {
                mHardRef = instance;
            } else {
                mHardRef = null;
            }
            // The lambda reads the weak reference on every call, so once the instance is collected
            // the export function returns null.
            mFunc = () -> mInstance.get();
        }

        public Callable<?> getExportFunction() {
            return mFunc;
        }


        /**
         * Reports the runtime class of the live instance rather than a declared interface, and
         * fails once the instance has been collected.
         */
        public Class<?> getDeclaredType() {
            Object o = mInstance.get();
            if (o != null) {
                return o.getClass();
            }
            throw new RuntimeException("instance already gone");
        }

        public Object getExport() {
            return mInstance.get();
        }

        public void freeExport() {
            mHardRef = null;
        }

        public DeclarationScanner.DeclarationType getType() {
            return DeclarationScanner.DeclarationType.Export;
        }

        /**
         * Nothing to build, because the instance already exists when the declaration is created.
         */
        public void createExport() throws Throwable {
            //nothing to do
        }
    }

    public static class DependencyNotDeclaredException extends Exception {
        public DependencyNotDeclaredException(String name) {
            super(name);
        }
    }

    public static class Imports {
        private final List<DeclarationScanner.Declaration> mImports;

        public static ImportsBuilder define() {
            return new ImportsBuilder();
        }

        private Imports(List<DeclarationScanner.Declaration> imports) {
            mImports = imports;
        }

        /**
         * Looks only at want entries, so a type declared with require throws here; for example,
         * want(ArrayList.class) followed by getOptional(List.class) matches, because List is
         * assignable from ArrayList.
         */
        public <T> Optional<T> getOptional(Class<T> type) throws DependencyNotDeclaredException {
            for (DeclarationScanner.Declaration decl : mImports) {
                if (decl.getType() == DeclarationScanner.DeclarationType.Want) {
                    DeclarationScanner.DeclarationWant want = (DeclarationScanner.DeclarationWant) decl;
                    if (type.isAssignableFrom(want.getDeclaredType())) {
                        return (Optional<T>) want.getValue();
                    }
                }
            }
            throw new DependencyNotDeclaredException(type.getName());
        }

        /**
         * Mirror of getOptional for require entries; it can return null when the match exists but
         * no value has been set yet.
         */
        public <T> T get(Class<T> type) throws DependencyNotDeclaredException {
            for (DeclarationScanner.Declaration decl : mImports) {
                if (decl.getType() == DeclarationScanner.DeclarationType.Require) {
                    DeclarationScanner.DeclarationRequire require = (DeclarationScanner.DeclarationRequire) decl;
                    if (type.isAssignableFrom(require.getDeclaredType())) {
                        return (T) require.getValue();
                    }
                }
            }
            throw new DependencyNotDeclaredException(type.getName());
        }

        public List<DeclarationScanner.Declaration> getDeclarations() {
            return mImports;
        }


    }

    public static class Exports {
        private final List<DeclarationScanner.Declaration> mExports;

        private Exports(List<DeclarationScanner.Declaration> exports) {
            mExports = exports;
        }

        /**
         * Every object is pinned strongly until freeExport; with no arguments the Exports is
         * empty.
         */
        public static Exports provide(Object... objects) {
            List<DeclarationScanner.Declaration> exports = new ArrayList<>();
            for (Object o : objects) {
                exports.add(new ImplExportsInstance(false, o));
            }

            return new Exports(exports);
        }

        /**
         * Holds the objects only weakly, so the caller must keep its own references or the exports
         * may disappear.
         */
        public static Exports provideWeakly(Object... objects) {
            List<DeclarationScanner.Declaration> exports = new ArrayList<>();
            for (Object o : objects) {
                exports.add(new ImplExportsInstance(true, o));
            }

            return new Exports(exports);
        }

        public List<DeclarationScanner.Declaration> getDeclarations() {
            return mExports;
        }
    }

    public static class ImportsBuilder {
        private final List<DeclarationScanner.Declaration> mImports = new ArrayList<>();

        ImportsBuilder() {

        }

        public ImportsBuilder require(Class<?>... types) {
            for (Class<?> c : types) {
                mImports.add(new ImportsRequire(c));
            }

            return this;
        }

        public ImportsBuilder want(Class<?>... types) {
            for (Class<?> c : types) {
                mImports.add(new ImportsWant(c));
            }

            return this;
        }

        public Imports create() {
            // Copying before wrapping means later require or want calls on this builder do not
            // change Imports objects already created.
            return new Imports(Collections.unmodifiableList(new ArrayList<>(mImports)));
        }
    }

    /**
     * Both annotations use runtime retention so reflection can read them.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DeclarationOffset {
        int value();
    }


    @Retention(RetentionPolicy.RUNTIME)
    public @interface After {
        Class<?>[] value();
    }

    public static abstract class Module {

    }


    public interface run extends Runnable {
        @Override
        void run();
    }

    public interface export<T> extends Callable<T> {

    }


    public interface require<T> {
        T require();
    }


    public interface wants<T> {
        Optional<T> want();
    }

    public static class Events {
        private Events() {

        }

        /**
         * Matches when the changed service is the given type or a subtype and the changed module's
         * status equals the given one; nothing here remembers an earlier start, so every matching
         * notification calls start again.
         */
        public static event startIf(Class<?> type, ServiceContainer.ServiceStatus status) {
            return new event() {
                public DeclarationScanner.EventAction onStatusChanged(ServiceContainer.DeclaredModule changedModule, Class<?> changedService, ServiceContainer.DeclaredModule thisModule) {
                    if (type.isAssignableFrom(changedService)) {
                        if (changedModule.getStatus() == status) {
                            Lang.println("Event: starting module {}, because {} reached {}", thisModule, changedService.getName(), status);
                            thisModule.start();
                            return DeclarationScanner.EventAction.Processed;
                        }
                    }
                    return DeclarationScanner.EventAction.Ignored;
                }

                public DeclarationScanner.DeclarationType getType() {
                    return DeclarationScanner.DeclarationType.Event;
                }
            };
        }
    }

    public interface event extends DeclarationScanner.DeclarationEvent {

    }

    /**
     * Immutable pair of a class and a status, as produced by ifExport.
     */
    public static class IfState {
        private final Class<?> mWhat;
        private final ServiceContainer.ServiceStatus mStatus;

        private IfState(Class<?> what, ServiceContainer.ServiceStatus status) {
            mWhat = what;
            mStatus = status;
        }

        public ServiceContainer.ServiceStatus getStatus() {
            return mStatus;
        }

        public Class<?> getWhat() {
            return mWhat;
        }
    }
}
