package std.services;

import java.util.List;

import std.Callable;
import std.Optional;
import std.concurrent.Executor;

/**
 * Finds the declarations of a module object: what it requires, wants, exports and runs, its
 * executor, its event handlers and the modules it starts after.
 */
public interface DeclarationScanner {

    List<Declaration> scan(Object module);

    enum DeclarationType {
        Want,
        Require,
        Export,
        Run,
        Event,
        After,
        Executor
    }

    /**
     * What an event handler did with a status change.
     */
    enum EventAction {
        /**
         * handled; no other handler is asked
         */
        Consumed,
        Processed,
        Ignored
    }

    interface Declaration {
        DeclarationType getType();
    }

    /**
     * A declaration that takes a value exported by another module.
     */
    interface DeclarationImport extends Declaration {
        Class<?> getDeclaredType();

        /**
         * @return the value taken, null if none
         */
        Object getImportedValue();
    }

    /**
     * An optional import: set to none if no running module exports the type.
     */
    interface DeclarationWant extends DeclarationImport {
        void setValue(Optional<?> value);

        Optional<?> getValue();
    }

    /**
     * A mandatory import: the module starts only when a running module exports the type.
     */
    interface DeclarationRequire extends DeclarationImport {
        void setValue(Object value);

        Object getValue();
    }

    interface DeclarationExport extends Declaration {
        Class<?> getDeclaredType();

        Callable<?> getExportFunction();

        /**
         * Makes the exported instance by calling the export function.
         */
        void createExport() throws Throwable;

        Object getExport();

        void freeExport();
    }

    interface DeclarationRunOnce extends Declaration {
        Runnable getRunner();

        void execute() throws Throwable;
    }

    interface DeclarationExecutor extends Declaration {
        Executor getExecutor();
    }

    interface DeclarationEvent extends Declaration {
        /**
         * @param changed the module whose status changed
         * @param service a type the changed module exports
         * @param self    the module declaring this handler
         */
        EventAction onStatusChanged(ServiceContainer.DeclaredModule changed, Class<?> service, ServiceContainer.DeclaredModule self);
    }

    interface DeclarationAfter extends Declaration {
        /**
         * @return the type whose exporter must start first
         */
        Class<?> getWannaBeAfter();
    }
}
