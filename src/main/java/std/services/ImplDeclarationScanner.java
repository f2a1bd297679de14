/*
 * Turns the fields of a module object into a list of declarations, using reflection. scan walks
 * the target class's own declared fields and drops any field that an ignore rule matches. It makes
 * each remaining field accessible and passes it through all five field scanners in order, joining
 * their results. The declaration classes keep the target instance and its Field, so later reads
 * and writes of values go straight to the live field; require and want declarations also keep the
 * injected value in mImportedValue. Export declarations follow a create, get, free order, and
 * createExport may run again only after freeExport.
 */
package std.services;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Callable;
import std.Lang;
import std.Optional;
import std.Panic;
import std.Reflection;
import std.concurrent.Executor;

class ImplDeclarationScanner implements DeclarationScanner {

	private final ServiceContainer.DeclaredModule mDeclaredModule;
	/**
	 * Checked before any scanner runs; a field that any rule matches gets no declarations at all.
	 */
	private final IgnoreFieldsRule[] mIgnoreFieldsRules;
	/**
	 * Each field goes through every scanner, so one field can yield declarations from several of
	 * them, for example a Runnable field that also carries an After annotation. This array order
	 * fixes the order of each field's declarations in the output.
	 */
	private final FieldScanner[] mScanner = new FieldScanner[]{
			new ImplScannerMagicField(),
			new ImplScannerConventionOverConfiguration(),
			new ImplScannerAnnotation(),
			new ImplScannerImportsInstance(),
			new ImplScannerExportsInstance(),
	};

	/**
	 * Above zero, debug output also lists each declaration and each ignored field; at zero, only
	 * the module header and the separator are printed.
	 */
	private int debugLevel = 0;

	ImplDeclarationScanner(ServiceContainer.DeclaredModule module) {
		mDeclaredModule = module;
		mIgnoreFieldsRules = new IgnoreFieldsRule[]{
				new ImplIgnoreFieldsRule()
		};
	}

	/**
	 * getDeclaredFields returns only fields declared by the target's own class, so fields
	 * inherited from superclasses are never scanned.
	 */
	@Override public List<Declaration> scan(Object __target) {
		Field[] allFields = __target.getClass().getDeclaredFields();
		List<Declaration> out = new ArrayList<Declaration>();
		// The flag is read once, so ignored is allocated only in debug mode and is touched only
		// under the same flag.
		final boolean debug = ServiceContainer.FeaturesContainer.Debug.isActive();
		final List<Field> ignored;

		if (debug) {
			ignored = new ArrayList<Field>();
		} else {
			ignored = null;
		}
		// The label lets an ignore rule skip the scanners and go straight to the next field.
		nextField:
		for (Field field : allFields) {
			for (IgnoreFieldsRule rule : mIgnoreFieldsRules) {
				if (rule.ignore(field)) {
					if (debug) {
						ignored.add(field);
					}
					continue nextField;
				}
			}

			// This is needed before any scanner or declaration calls get or set on a private
			// field; it also covers every later setValue and getValue, because they reuse this
			// same Field object.
			field.setAccessible(true);

			for (FieldScanner scanner : mScanner) {
				out.addAll(scanner.scan(__target, field));
			}
		}

		if (debug) {
			// log checks the Debug feature again on every call, so these lines print nothing if
			// the feature turns off midway.
			log("scanning module ({}), declared at {}", __target, ImplServiceContainer.asString(mDeclaredModule.getDeclaredAt()));
			if (debugLevel > 0) {
				for (Declaration decl : out) {
					log("   {}", decl);
				}
				for (Field field : ignored) {
					log("   ignored: {}", field);
				}
			}
			log(" \n");
		}
		return out;
	}

	/**
	 * Returns the first type argument of the field's generic type. Optional<String> gives String,
	 * and Optional<List<String>> gives the raw List. A raw field, a field with no type arguments,
	 * or a first argument that is a wildcard or type variable gives null.
	 */
	private static Class<?> getGeneric(Field field) {
		if (field.getGenericType() instanceof ParameterizedType) {
			final ParameterizedType type = (ParameterizedType) field.getGenericType();
			final Type[] allTypes = type.getActualTypeArguments();
			if (allTypes.length > 0) {
				if (allTypes[0] instanceof Class<?>) {
					return (Class<?>) allTypes[0];
				}
				if (allTypes[0] instanceof ParameterizedType) {
					final Type raw = (((ParameterizedType) allTypes[0]).getRawType());
					if (raw instanceof Class<?>) {
						return (Class<?>) raw;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Writes output only while the Debug feature is active, passing the format and its arguments
	 * to Lang.println.
	 */
	private void log(String pFormat, Object... pParams) {
		if (ServiceContainer.FeaturesContainer.Debug.isActive()) {
			Lang.println(pFormat, pParams);
		}
	}

	/**
	 * Returns a mutable one-element ArrayList, unlike the empty lists the scanners return from
	 * Collections.emptyList.
	 */
	private static <T> List<T> listOf(T item) {
		final List<T> out = new ArrayList<T>(1);
		out.add(item);
		return out;
	}

	/**
	 * inject returns true only when it matched the declaration and set its value.
	 */
	private interface MagicDeclarationValue {
		boolean inject(Declaration decl);
	}

	private interface IgnoreFieldsRule {
		boolean ignore(Field f);
	}

	private static class ImplIgnoreFieldsRule implements IgnoreFieldsRule {

		@Override
		public boolean ignore(Field f) {
			// Any field whose name contains a dollar sign is ignored, for example a field named
			// a$b.
			return f.getName().contains("$");
		}
	}

	private interface FieldScanner {

		List<Declaration> scan(Object instance, Field field);
	}

	/**
	 * Matches the ServiceDSL marker types by exact field type. require and wants fields produce a
	 * declaration only while the field is still null. run and export fields always produce one,
	 * and an event field is wrapped by its current value.
	 */
	private static class ImplScannerMagicField implements FieldScanner {

		@Override
		public List<Declaration> scan(Object instance, Field field) {
			final Class<?> type = field.getType();
			if (type == ServiceDSL.require.class) {
				// skip already initialized fields
				try {
					if (field.get(instance) != null) {
						return Collections.emptyList();
					}
				} catch (IllegalAccessException e) {
					throw new Panic(e);
				}
				return listOf(new ImplDeclarationRequireSpecialField(instance, field));
			}
			if (type == ServiceDSL.wants.class) {
				try {
					// skip already initialized fields
					if (field.get(instance) != null) {
						return Collections.emptyList();
					}
				} catch (IllegalAccessException e) {
					throw new Panic(e);
				}
				return listOf(new ImplDeclarationWantSpecialField(instance, field));
			}
			if (type == ServiceDSL.run.class) {
				return listOf(new ImplDeclarationRunOnceField(instance, field));
			}
			if (type == ServiceDSL.export.class) {
				return listOf(new ImplDeclarationExportField(instance, field));
			}
			if (type == ServiceDSL.event.class) {
				try {
					// The current value is cast to DeclarationEvent; a null value is wrapped as it
					// is, and a value of any other type throws ClassCastException.
					final Object value = field.get(instance);
					return listOf(new ImplDeclarationEventDelegate((DeclarationEvent) value));
				} catch (IllegalAccessException e) {
					throw new Panic(e);
				}
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Matches by exact type using ==, so a field declared as a subtype of Executor, Runnable or
	 * Callable is not picked up. Only an Optional field is skipped when it already holds a value.
	 */
	private static class ImplScannerConventionOverConfiguration implements FieldScanner {
		@Override public List<Declaration> scan(Object instance, Field field) {
			final Class<?> type = field.getType();
			if (type == Executor.class) {
				return listOf(new ImplDeclarationExecutorField(instance, field));
			}
			if (type == Optional.class) {
				try {
					if (field.get(instance) != null) {
						// skip already initialized fields
						return Collections.emptyList();
					}
				} catch (IllegalAccessException e) {
					throw new Panic(e);
				}
				return listOf(new ImplDeclarationWantOptionalField(instance, field));
			}
			if (type == Runnable.class) {
				return listOf(new ImplDeclarationRunOnceField(instance, field));
			}
			if (type == Callable.class) {
				return listOf(new ImplDeclarationExportField(instance, field));
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Reads the After annotation from any field, whatever its type, and makes one declaration per
	 * listed class; After({A.class, B.class}) gives two.
	 */
	private static class ImplScannerAnnotation implements FieldScanner {
		@Override public List<Declaration> scan(Object instance, Field field) {
			ServiceDSL.After after = Reflection.getAnnotation(field, ServiceDSL.After.class);
			if (after == null) {
				return Collections.emptyList();
			}
			Class<?>[] types = after.value();
			final List<Declaration> out = new ArrayList<>(types.length);
			for (Class<?> t : types) {
				out.add(new ImplDeclarationAfter(t));
			}
			return out;
		}
	}

	private static class ImplScannerImportsInstance implements FieldScanner {
		@Override public List<Declaration> scan(Object instance, Field field) {
			// The Imports container contributes its own declaration list, and a null field
			// contributes nothing; the returned list is only read, through addAll in scan.
			if (field.getType() != ServiceDSL.Imports.class) {
				return Collections.emptyList();
			}
			final ServiceDSL.Imports value;
			try {
				value = (ServiceDSL.Imports) field.get(instance);
				if (value == null) {
					return Collections.emptyList();
				}
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
			return value.getDeclarations();
		}
	}

	private static class ImplScannerExportsInstance implements FieldScanner {
		@Override public List<Declaration> scan(Object instance, Field field) {
			// This mirrors the Imports scanner for an Exports container held in a field.
			if (field.getType() != ServiceDSL.Exports.class) {
				return Collections.emptyList();
			}
			final ServiceDSL.Exports value;
			try {
				value = (ServiceDSL.Exports) field.get(instance);
				if (value == null) {
					return Collections.emptyList();
				}
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
			return value.getDeclarations();
		}
	}

	/**
	 * A want bound to a plain Optional field: the Optional itself is written into the field, while
	 * the unwrapped value is kept for getImportedValue.
	 */
	private static class ImplDeclarationWantOptionalField implements DeclarationWant {

		private final Object mInstance;
		private final Field mField;

		private Object mImportedValue;

		public ImplDeclarationWantOptionalField(Object pInstance, Field pField) {
			mInstance = pInstance;
			mField = pField;
		}

		@Override public void setValue(Optional<?> pValue) {
			try {
				// An Optional holding "x" stores "x"; an empty Optional stores null. The field
				// receives the Optional in both cases.
				mImportedValue = pValue.isPresent() ? pValue.get() : null;
				mField.set(mInstance, pValue);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override public Object getImportedValue() {
			return mImportedValue;
		}

		@Override public Class<?> getDeclaredType() {
			return getGeneric(mField);
		}

		@Override public Optional<?> getValue() {
			try {
				final Optional<?> value = (Optional<?>) mField.get(mInstance);
				// A field that is still null is reported as an empty Optional, so getValue never
				// returns null here.
				if (value == null) {
					return Optional.none();
				}
				return value;
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override public DeclarationType getType() {
			return DeclarationType.Want;
		}

		@Override public String toString() {
			return "want " + getDeclaredType() + " as " + mField.getName();
		}
	}

	/**
	 * A want bound to a ServiceDSL.wants field: the field receives a lambda, so the module reads
	 * the injected Optional by calling want().
	 */
	static class ImplDeclarationWantSpecialField implements DeclarationWant {

		private final Object mInstance;
		private final Field mField;

		private Object mImportedValue;

		public ImplDeclarationWantSpecialField(Object pInstance, Field pField) {
			mInstance = pInstance;
			mField = pField;
		}

		@Override public void setValue(Optional<?> pValue) {
			try {
				mImportedValue = pValue.isPresent() ? pValue.get() : null;
				// The lambda captures pValue, so every want() call returns the same Optional that
				// was injected.
				mField.set(mInstance, (ServiceDSL.wants) () -> (Optional<?>) pValue);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override public Object getImportedValue() {
			return mImportedValue;
		}

		@Override public Class<?> getDeclaredType() {
			return getGeneric(mField);
		}

		@Override public Optional<?> getValue() {
			try {
				final ServiceDSL.wants value = (ServiceDSL.wants) mField.get(mInstance);
				if (value == null) {
					return Optional.none();
				}
				// A field the module filled itself is read through its own want(), so either a
				// module-provided or an injected wants is read the same way.
				return value.want();
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override public DeclarationType getType() {
			return DeclarationType.Want;
		}

		@Override public String toString() {
			return "want " + getDeclaredType() + " as " + mField.getName();
		}
	}

	/**
	 * Gives its Optional to any want whose declared type is mType or a supertype of it; a want
	 * declared as Object accepts any mType.
	 */
	private static class ImplWantClassInjector<T> implements MagicDeclarationValue {
		private final Class<?> mType;
		private final Optional<?> mInstance;

		ImplWantClassInjector(Class<T> type, Optional<T> pInstance) {
			mType = type;
			mInstance = pInstance;
		}

		@Override public boolean inject(Declaration pDecl) {
			if (pDecl.getType() == DeclarationType.Want) {
				final DeclarationWant wants = (DeclarationWant) pDecl;
				if (wants.getDeclaredType().isAssignableFrom(mType)) {
					wants.setValue(mInstance);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The require counterpart of the want injector, matching by the same supertype test and
	 * handing over the plain instance.
	 */
	private static class ImplRequireClassInjector<T> implements MagicDeclarationValue {
		private final Class<?> mType;
		private final Object mInstance;

		ImplRequireClassInjector(Class<T> type, T pInstance) {
			mType = type;
			mInstance = pInstance;
		}

		@Override public boolean inject(Declaration pDecl) {
			if (pDecl.getType() == DeclarationType.Require) {
				final DeclarationRequire require = (DeclarationRequire) pDecl;
				if (require.getDeclaredType().isAssignableFrom(mType)) {
					require.setValue(mInstance);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A require bound to a plain field: the value is written into the field directly and also kept
	 * as the imported value.
	 */
	private static class ImplDeclarationRequireField implements DeclarationRequire {

		private final Object mInstance;
		private final Field mField;
		private Object mImportedValue;

		public ImplDeclarationRequireField(Object pInstance, Field pField) {
			mInstance = pInstance;
			mField = pField;
		}

		@Override public Object getImportedValue() {
			return mImportedValue;
		}

		@Override public void setValue(Object pValue) {
			try {
				mImportedValue = pValue;
				mField.set(mInstance, pValue);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override public Object getValue() {
			try {
				return mField.get(mInstance);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override public Class<?> getDeclaredType() {
			return getGeneric(mField);
		}

		@Override public DeclarationType getType() {
			return DeclarationType.Require;
		}

		@Override public String toString() {
			return "require " + getDeclaredType() + " as " + mField.getName();
		}
	}

	/**
	 * A require bound to a ServiceDSL.require field: the field receives a lambda that returns the
	 * captured value on each require() call.
	 */
	static class ImplDeclarationRequireSpecialField implements DeclarationRequire {

		private final Object mInstance;
		private final Field mField;
		private Object mImportedValue;

		public ImplDeclarationRequireSpecialField(Object pInstance, Field pField) {
			mInstance = pInstance;
			mField = pField;
		}

		@Override public Object getImportedValue() {
			return mImportedValue;
		}

		@Override public void setValue(Object pValue) {
			try {
				mImportedValue = pValue;
				mField.set(mInstance, (ServiceDSL.require) () -> pValue);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override public Object getValue() {
			try {
				final ServiceDSL.require value = (ServiceDSL.require) mField.get(mInstance);
				// A field still null yields null rather than throwing.
				if (value == null) {
					return null;
				}
				return value.require();
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override public Class<?> getDeclaredType() {
			return getGeneric(mField);
		}

		@Override public DeclarationType getType() {
			return DeclarationType.Require;
		}

		@Override public String toString() {
			return "require " + getDeclaredType() + " as " + mField.getName();
		}
	}

	/**
	 * The runner is read from the field on every call, so execute sees whatever the field holds
	 * when it is called, not when it was scanned.
	 */
	private static class ImplDeclarationRunOnceField implements DeclarationRunOnce {
		private final Object mInstance;
		private final Field mField;

		public ImplDeclarationRunOnceField(Object pInstance, Field pField) {
			mInstance = pInstance;
			mField = pField;
		}

		@Override public Runnable getRunner() {
			try {
				return (Runnable) mField.get(mInstance);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override public void execute() throws Throwable {
			getRunner().run();
		}

		@Override public DeclarationType getType() {
			return DeclarationType.Run;
		}

		@Override public String toString() {
			return "runOnce "
					+ getRunner()
					+ " from "
					+ mField.getName();
		}
	}

	/**
	 * Holds at most one exported instance at a time. createExport calls the field's Callable and
	 * stores the result, getExport requires that it exists, and freeExport destroys it and clears
	 * the slot.
	 */
	private static class ImplDeclarationExportField implements DeclarationExport {

		private final Object mInstance;
		private final Field mField;

		private Object mExportedInstance;

		public ImplDeclarationExportField(Object pInstance, Field pField) {
			mInstance = pInstance;
			mField = pField;
		}

		@SuppressWarnings("unchecked")
		@Override public Callable<?> getExportFunction() {
			try {
				return (Callable<?>) mField.get(mInstance);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override public void createExport() throws Throwable {
			// A second createExport without a freeExport between them throws, so the stored export
			// is never silently replaced.
			if (mExportedInstance != null) {
				throw new IllegalStateException("already created");
			}
			final Object result = getExportFunction().call();
			// A Callable that returns null is rejected, and mExportedInstance stays null, so a
			// later createExport can try again.
			if (result == null) {
				throw new ImplServiceContainer.NullExportNotAllowedException(" as done by " + getExportFunction());
			}
			mExportedInstance = result;
		}

		@Override public Object getExport() {
			if (mExportedInstance == null) {
				throw new IllegalStateException("not yet created");
			}
			return mExportedInstance;
		}

		@Override public void freeExport() {
			if (mExportedInstance == null) {
				throw new IllegalStateException("not yet created");
			}
			// The instance is passed to Lang.destroy before the slot is cleared, and clearing it
			// lets createExport run again.
			Lang.destroy(mExportedInstance);
			mExportedInstance = null;
		}

		@Override public Class<?> getDeclaredType() {
			return getGeneric(mField);
		}

		@Override public DeclarationType getType() {
			return DeclarationType.Export;
		}

		@Override public String toString() {
			return "export "
					+ getDeclaredType()
					+ " from "
					+ mField.getName();
		}
	}

	/**
	 * Reads the Executor from the field each time it is asked, so the value reflects the field at
	 * call time.
	 */
	private static class ImplDeclarationExecutorField implements DeclarationExecutor {
		private final Object mInstance;
		private final Field mField;

		public ImplDeclarationExecutorField(Object pInstance, Field pField) {
			mInstance = pInstance;
			mField = pField;
		}

		@Override public Executor getExecutor() {
			try {
				return (Executor) mField.get(mInstance);
			} catch (IllegalAccessException e) {
				throw new Panic(e);
			}
		}

		@Override public DeclarationType getType() {
			return DeclarationType.Executor;
		}

		@Override public String toString() {
			return "executor " + getExecutor() + " from " + mField.getName();
		}
	}

	/**
	 * Carries one class taken from an After annotation; it keeps no reference to the field or the
	 * instance.
	 */
	private static class ImplDeclarationAfter implements DeclarationAfter {
		private final Class<?> mClass;

		public ImplDeclarationAfter(Class<?> pClass) {
			mClass = pClass;
		}

		@Override
		public Class<?> getWannaBeAfter() {
			return mClass;
		}

		@Override
		public DeclarationType getType() {
			return DeclarationType.After;
		}
	}

	/**
	 * Wraps the DeclarationEvent stored in a ServiceDSL.event field and sets the declaration type
	 * to Event, forwarding every status change to it.
	 */
	private static class ImplDeclarationEventDelegate implements DeclarationEvent {

		private final DeclarationEvent mDelegate;

		ImplDeclarationEventDelegate(DeclarationEvent pDelegate) {
			mDelegate = pDelegate;
		}

		@Override public EventAction onStatusChanged(ServiceContainer.DeclaredModule pChangedDeclaration,
				Class<?> pToken, ServiceContainer.DeclaredModule pValue) {
			// The arguments are passed through unchanged, and the delegate's EventAction is
			// returned as is.
			return mDelegate.onStatusChanged(pChangedDeclaration, pToken, pValue);
		}

		@Override public DeclarationType getType() {
			return DeclarationType.Event;
		}
	}
}
