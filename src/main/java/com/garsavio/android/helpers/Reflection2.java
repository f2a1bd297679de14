/*
 * Reflection helpers for calling methods by name on a view's UI thread, reading and writing
 * private fields, and listing a class hierarchy. A Method is resolved on the calling thread, then
 * handed to MethodInvoker, which runs it through View.post and blocks until it finishes.
 * invokeMethod first asks for an exact public match on the argument classes. On
 * NoSuchMethodException it scans the public methods for assignable parameter types, then tries
 * again with primitive types. Failures are logged through ErrorLog and come back as null or false
 * rather than being thrown.
 */
package com.garsavio.android.helpers;

import android.view.View;

import com.garsavio.util.ArgumentUtil;
import com.garsavio.util.ErrorLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class Reflection2 {


	public static Object invokeWithParamType(Object target, View view, String methodName, Object arg, Class paramType) {
		try {
			Method m = null;
			// With no arg, the public zero-argument method is used. Otherwise getDeclaredMethod
			// searches only the target's own class, not its superclasses, and uses the caller's
			// paramType rather than the argument's runtime class.
			if (arg == null)
				m = target.getClass().getMethod(methodName);
			else
				m = target.getClass().getDeclaredMethod(methodName, paramType);

			return invokeOnUiThread(m, target, ArgumentUtil.toArgumentArray(arg), view);
		} catch (Exception e) {
			ErrorLog.log(e);
		}
		return null;
	}

	/*
	 * Invokes the named method on the view's UI thread. If no method matches the
	 * exact argument classes, a method with assignable parameter types is searched.
	 */
	public static Object invokeMethod(Object target, View view, String methodName, Object... args) {
		try {
			Method m = null;
			// A null first argument selects the zero-argument overload, whatever else args holds.
			if (args == null || args.length == 0 || args[0] == null)
				m = target.getClass().getMethod(methodName);
			else
				m = target.getClass().getMethod(methodName, getArgClasses(args));

			return MethodInvoker.invokeOnView(view, m, target, args);

		} catch (NoSuchMethodException e) {
			return invokeFallback(target, view, methodName, args);
		} catch (Exception e) {
			ErrorLog.log(e);
		}
		return null;
	}

	public static Object getFieldValue(Object target, String fieldName) {
		try {
			// Only fields declared by the target's exact class are found, so inherited fields fail
			// and give null. A field whose value is null also gives null.
			Field f = target.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);

			return f.get(target);
		} catch (Exception e) {
			ErrorLog.log(e);
		}
		return null;
	}

	public static Object setFieldValue(Object target, String fieldName, Object value) {
		try {
			Field f = target.getClass().getDeclaredField(fieldName);
			f.setAccessible(true);
			f.set(target, value);
			// The boolean is autoboxed, so callers receive Boolean.TRUE or Boolean.FALSE as an
			// Object.
			return true;
		} catch (Exception e) {
			ErrorLog.log(e);
		}
		return false;
	}


	/**
	 * Follows the same steps as MethodInvoker.invokeOnView and blocks the caller until the posted
	 * call has run.
	 */
	private static Object invokeOnUiThread(Method m, Object target, Object[] args, View view) {
		MethodInvoker invoker = new MethodInvoker(m, target, args);

		view.post(invoker);
		invoker.awaitCompletion();
		return invoker.getResult();
	}

	private static Method findMethod(Object target, String methodName, Class[] parameterTypes) {
		// Returns the first public method, inherited ones included, whose name matches and whose
		// parameters accept the given classes. Among several candidates, which one wins follows
		// the order of getMethods.
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(methodName) && paramsAssignable(m.getParameterTypes(), parameterTypes)) {
				return m;
			}
		}
		return null;
	}

	private static boolean paramsAssignable(Class[] formalParams, Class[] actuals) {
		// The counts must match and each formal type must equal or be a supertype of the actual
		// one. For example, a formal Object accepts an actual String.
		if (formalParams.length != actuals.length) {
			return false;
		}
		for (int i = 0; i < formalParams.length; i++) {
			if (! formalParams[i].isAssignableFrom(actuals[i])) {
				return false;
			}
		}
		return true;
	}

	
	private static Class[] toClassArray(Object[] oa, boolean box) {
		Class[] result = new Class[oa.length];
		for (int i = 0; i < oa.length; i++) {
			// A null element throws NullPointerException here. The callers' catch blocks log it
			// and turn it into a null result.
			Class oc = oa[i].getClass();
			if (box) {
				// With box set, wrapper classes become primitive types, so an Integer argument can
				// match an int parameter, which isAssignableFrom alone would reject.
				result[i] = unboxedClass(oc);
			} else {
				result[i] = oc;
			}
		}
		return result;
	}

	private static Object invokeFallback(Object target, View view, String methodName, Object[] args) {
		try {
			Method m = findMethod(target, methodName, getArgClasses(args));
			if (m == null) {
				// This second pass uses primitive types. For example, Boolean.TRUE finds no method
				// taking Boolean but does find one taking boolean.
				m = findMethod(target, methodName, getBoxedArgClasses(args));
				if (m == null) {
					return null;
				}
			}

			return MethodInvoker.invokeOnView(view, m, target, args);

		} catch (Exception e) {
			ErrorLog.log(e);
		}
		return null;
	}

	private static Class[] getArgClasses(Object[] args) {
		return toClassArray(args, false);
	}

	private static Class[] getBoxedArgClasses(Object[] args) {
		return toClassArray(args, true);
	}

	private static Class unboxedClass(Class c) {
		// Only these four wrappers are mapped. Long, Short, Byte and Character stay as they are,
		// so methods taking those primitives are not found this way.
		if (c == Integer.class) return Integer.TYPE;
		if (c == Boolean.class) return Boolean.TYPE;
		if (c == Float.class) return Float.TYPE;
		if (c == Double.class) return Double.TYPE;

		return c;
	}

	public static ArrayList getClassNames(Object object) {
		ArrayList names = new ArrayList();

		Class clazz = object.getClass();
		// Walks from the runtime class up through every superclass, so the list ends with
		// java.lang.Object.
		while (clazz != null) {
			names.add(clazz.getName());
			clazz = clazz.getSuperclass();
		}

		return names;
	}
}
