/*
 * Turns any object into properties by reflection, walking from its class up through every
 * superclass. For each class it records non-static declared fields and the results of no-argument
 * methods whose name starts with "get", ignoring case. Only non-null values whose class is a boxed
 * primitive or String are kept, keyed by the field or method name.
 */
package com.garsavio.android.property;

import android.view.View;

import com.garsavio.util.ErrorLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Properties;

public class ReflectionAdapter implements PropertyAdapter
{
	private Properties addFieldProperties(Field[] fields, Object object, Properties p)
	{
		for (Field field : fields)
		{
			if (!field.isAccessible())
			{
				// Makes private fields readable, so values are read past Java access checks.
				field.setAccessible(true);
			}
			try
			{
				if (!Modifier.isStatic(field.getModifiers()))
				{
					Object value = field.get(object);
					// A field holding an int is read boxed as Integer and kept, while one holding
					// a List or View is dropped.
					if (value != null && isSimpleType(value.getClass()))
						p.put(field.getName(), value);
				}
			}
			catch (IllegalArgumentException | IllegalAccessException ex)
			{
				ErrorLog.logException(ex);
			}
			
		}		
		
		return p;
	}
	
	private Properties addGetterProperties(Method[] methods, Object object, Properties p)
	{
		for (Method method : methods)
		{
			if (method.getParameterTypes().length != 0) 
				continue;
			
            // Lowercasing means "GetSize" and "getSize" both match, as does a method named "get".
            if (!method.getName().toLowerCase().startsWith("get")) 
            	continue;
            
			try
			{
				if (!Modifier.isStatic(method.getModifiers()))
				{
					if (!method.isAccessible())
					{
						method.setAccessible(true);
					}
					
					// Each matching getter is really run, and an exception it throws arrives as
					// InvocationTargetException and is logged before the loop goes on.
					Object value = method.invoke(object);
					if (value != null && isSimpleType(value.getClass()))
						p.put(method.getName(), value);
				}
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
			{
				ErrorLog.logException(ex);
			}
		}

		return p;
	}
	
	public static boolean isSimpleType(
		      Class clazz) {
		      return simpleTypes.contains(clazz);
	}
	
	private static HashSet createSimpleTypes() {
	    final HashSet ret = new HashSet();
	    ret.add(java.lang.Boolean.class);
	    ret.add(java.lang.Character.class);
	    ret.add(java.lang.Byte.class);
	    ret.add(java.lang.Short.class);
	    ret.add(java.lang.Integer.class);
	    ret.add(java.lang.Long.class);
	    ret.add(java.lang.Float.class);
	    ret.add(java.lang.Double.class);
	    ret.add(java.lang.Void.class);
	    ret.add(java.lang.String.class);
	    return ret;
	}
	private static final HashSet simpleTypes = createSimpleTypes();
	
	public Properties reflectProperties(Object object)
	{
		Properties p = new Properties();
		
		try
		{
			Class clazz = object.getClass();
			// Superclasses are visited after subclasses, so a superclass field with the same name
			// as a subclass field overwrites the subclass entry.
			while (clazz != null)
			{
				Field[] fields = clazz.getDeclaredFields();
				p = addFieldProperties(fields, object, p);
				
				Method[] methods = clazz.getDeclaredMethods();
				p = addGetterProperties(methods, object, p);
				
				clazz = clazz.getSuperclass();
			}
		}
		catch (Exception ex)
		{
			ErrorLog.logException(ex);
		}
		return p;
	}

	@Override
	public Properties getProperties(View v) {
		return reflectProperties(v);
	}
}
