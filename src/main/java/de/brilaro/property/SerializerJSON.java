/*
 * Converts auto property instances to and from JSON objects by walking the property descriptors
 * the implementor supplies for a contract type. Writing recurses into auto and proxy-valued
 * properties as nested objects, turns collections into arrays and skips values equal to their
 * initial value. Reading walks the JSON keys and assigns typed values into an existing instance,
 * creating new instances for nested collection elements. Types without built-in handling go
 * through custom primitives, found in the registered list or as an annotated constructor and
 * method pair and cached in one static map. The public methods return failures as error results
 * instead of throwing.
 */
package de.brilaro.property;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.abstractions.dao.Id;

/**
 * Deprecated JSON De/Serializer for auto properties.
 */
@Deprecated
class SerializerJSON implements Serializer<JSONObject> {
	/**
	 * Shared by every serializer and thread, so each access synchronizes on the map itself; only
	 * found descriptors are stored, so a type without a custom primitive is scanned again on each
	 * call.
	 */
	private static final Map<Class<?>, CustomPrimitiveJsonImplAnnotations> sPrimitives = new HashMap<>();

	@Override
	public <T, E extends T> Result<JSONObject, SerializerErr> writeProperties(Properties.AutoPropertyImplementor implementor, Class<T> type, final E instance) {
		JSONObject json = new JSONObject();
		// Reflection failures from getters or auto implementation become AutoImplementationErr and
		// anything else becomes Unkown, so callers always receive a Result.
		try {
			serializeInto(implementor, type, instance, json);
			return Result.ok(json);
		} catch (InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
			return Result.err(new SerializerErr(SerializerErr.SerializerErrType.AutoImplementationErr, e));
		} catch (Exception e) {
			return Result.err(new SerializerErr(SerializerErr.SerializerErrType.Unkown, e));
		}
	}

	private void serializeInto(Properties.AutoPropertyImplementor implementor, Class<?> type, final Object instance, JSONObject json) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
		// Descriptors come from the contract type passed in, not from the runtime class of the
		// instance, so only properties of that contract are written.
		for (Properties.PropertyDescriptor prop : implementor.getDesc(type, null, null).getProperties()) {
			// An auto property holds another property instance; it is written as a nested object
			// under its name, filled by recursing with the property's return type.
			if (prop.isAuto()) {
				JSONObject jsonObject = new JSONObject();
				json.put(prop.getName(), jsonObject);
				serializeInto(implementor, prop.getReturnType(), prop.getValueFromInstance(instance), jsonObject);
			} else {
				String key = prop.getName();
				Object val = prop.getValueFromInstance(instance);
				// A fresh initial value is made for each comparison; identity covers null and
				// shared constants, equals covers value types. Example: a property whose initial
				// value is 0 and whose current value is 0 is omitted, while a current value of 5
				// is written.
				Object initVal = prop.getInitialValueFactory().createObject();
				if (val == initVal || (val != null && val.equals(initVal))) {
					continue;//do not serialize, because it is still the initial value
				}

				Object jsonVal = toJSON(implementor, prop.getReturnType(), prop.getGenericReturn(), val);
				json.put(key, jsonVal);
			}
		}

		// Example: with field "kind" and value "circle" on the type, the output gains "kind":
		// "circle" after the properties, replacing any property written under the same name.
		Discriminator discriminator = type.getAnnotation(Discriminator.class);
		if (discriminator != null) {
			json.put(discriminator.field(), discriminator.value());
		}

	}

	/**
	 * @param genericReturn set if proto is Collection or an Array and will contain the return type of the collection or array
	 */
	private Object toJSON(Properties.AutoPropertyImplementor implementor, Class<?> proto, @Nullable Class<?> genericReturn, Object val) throws InvocationTargetException, IllegalAccessException {
		if (val == null) {
			return null;
		}
		// Each element is converted with the collection's element type as its prototype and null
		// as its own element type.
		if (val instanceof Collection) {
			Collection c = (Collection) val;
			JSONArray array = new JSONArray();
			for (Object elem : c) {
				array.put(toJSON(implementor, genericReturn, null, elem));
			}

			return array;
		}
		// Custom primitives are checked before proxy and enum handling, so a registered marshaller
		// takes precedence for its type.
		CustomPrimitiveJsonImplAnnotations primitive = getCustomPrimitive(proto);
		if (primitive != null) {
			return primitive.marshal(val);
		}
		// Proxied property instances are written as nested objects; an AutoPropertiesProxy
		// replaces the declared type with its runtime contract, so properties of the actual
		// contract are included. Any failure is wrapped in InvocationTargetException to fit this
		// method's signature.
		if (Proxy.isProxyClass(val.getClass())) {
			JSONObject nested;
			try {
				nested = new JSONObject();

				if (val instanceof AutoPropertiesProxy) {
					proto = ((AutoPropertiesProxy) val).GetRuntime().getContract();
					//noinspection unchecked
					serializeInto(implementor, proto, val, nested);
				} else {
					serializeInto(implementor, proto, val, nested);
				}

				return nested;
			} catch (Exception e) {
				throw new InvocationTargetException(e);
			}
		}

		// Enums are stored by constant name and read back with Enum.valueOf; every other value
		// falls back to toString.
		if (val instanceof Enum) {
			return ((Enum) val).name();
		}
		return val.toString();
	}

	private void deserializeFrom(Properties.AutoPropertyImplementor implementor, Class<?> type, Object instance, JSONObject json) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException, Serializer.SerializerException {
		// A null target or null JSON only logs a warning and returns, so a nested object absent
		// from the data leaves the nested instance as it is.
		if (instance == null) {
			LoggerFactory.getLogger(getClass()).warn("cannot deserialize into a null object - nothing to do");
			return;
		}
		if (json == null) {
			LoggerFactory.getLogger(getClass()).warn("cannot deserialize from a null object - nothing to do");
			return;
		}

		Properties.ClassDescriptor desc = implementor.getDesc(type, null, null);
		// Only keys present in the JSON are visited, so properties missing from the data keep
		// their current values; keys the contract does not declare are logged and skipped.
		for (Object keyObj : json.keySet()) {
			String key = keyObj.toString();
			Properties.PropertyDescriptor prop = desc.getProperty(key);
			if (prop == null) {
				LoggerFactory.getLogger(getClass()).warn("got property '{}' which is not available in current contract '{}", key, desc.getClassWhichDeclaresProperty());
				continue;
			}
			if (prop.needsRecursion()) {
				// Super type properties are read into a new instance through Properties.readJson
				// and then assigned, while other recursive properties are filled in place into the
				// instance the property already holds; optJSONObject lets a non-object value reach
				// the null check above.
				if (prop.isSuperType()) {
					JSONObject nested = json.getJSONObject((String) keyObj);
					Object v = Properties.readJson(prop.getReturn(), nested);
					prop.setValueIntoInstance(instance, v);
				} else {
					JSONObject nested = json.optJSONObject(key);
					Object v = prop.getValueFromInstance(instance);
					deserializeFrom(implementor, prop.getReturnType(), v, nested);
				}
			} else {
				Class type2 = prop.getReturnType();
				if (type2 == Integer.class) {
					prop.setValueIntoInstance(instance, json.optInt(key));
				} else if (type2 == List.class || type2 == Set.class) {
					JSONArray array = json.optJSONArray(key);
					if (array == null) {
						continue; //well wasn't stored at all
					}

					Collection c;

					if (type2 == List.class) {
						c = new ArrayList();
					} else if (type2 == Set.class) {
						c = new HashSet();
					} else {
						throw new InternalError("fix me for " + type2);
					}

					for (int i = 0; i < array.length(); i++) {
						Object obj = tryPrimitiveConversion(implementor, prop.getGenericReturn(), array, i);
						c.add(obj);
					}

					prop.setValueIntoInstance(instance, c);

				} else if (type2 == Boolean.class) {
					prop.setValueIntoInstance(instance, json.optBoolean(key));
				} else if (type2 == String.class) {
					prop.setValueIntoInstance(instance, json.optString(key));
				} else if (type2 == Double.class) {
					prop.setValueIntoInstance(instance, json.optDouble(key));
				} else if (type2 == Long.class) {
					prop.setValueIntoInstance(instance, json.optLong(key));
				} else if (type2 == Integer.class) {
					prop.setValueIntoInstance(instance, json.optInt(key));
				} else if (type2.isEnum()) {
					prop.setValueIntoInstance(instance, Enum.valueOf(type2, json.optString(key)));
				} else if (type2 == Float.class) {
					prop.setValueIntoInstance(instance, (float) json.optDouble(key));
				} else if (type2 == Id.class) {
					String value = json.optString(key, null);
					Id id = null;
					if (value != null) {
						Optional<Id> idOptional = Id.parse(value);
						if (!idOptional.isPresent()) {
							throw new Serializer.SerializerException("invalid id value: " + value);
						}
						id = idOptional.get();
					}
					if (id != null) {
						prop.setValueIntoInstance(instance, id);
					}

				} else {
					// Any remaining type must resolve to a custom primitive built from the stored
					// string; otherwise the read stops and readProperties reports
					// IncompleteSupport.
					CustomPrimitiveJsonImplAnnotations primitive = getCustomPrimitive(type2);
					if (primitive != null) {
						prop.setValueIntoInstance(instance, primitive.create(json.optString(key)));
					} else {
						throw new Serializer.SerializerException("not able to convert root type: " + type2);
					}

				}
			}

		}
	}

	/**
	 * Converts one array element by its declared element type: strings, integers and enums
	 * directly, custom primitives from their string form, and anything else as a nested JSON
	 * object.
	 */
	private Object tryPrimitiveConversion(Properties.AutoPropertyImplementor implementor, Class<?> componentType, JSONArray parentArray, int pos) throws Serializer.SerializerException {
		Object obj;

		if (componentType == String.class) {
			obj = parentArray.optString(pos);
		} else if (componentType == Integer.class) {
			obj = parentArray.optInt(pos);
		} else if (componentType.isEnum()) {
			obj = Enum.valueOf((Class) componentType, parentArray.optString(pos));
		} else {
			CustomPrimitiveJsonImplAnnotations primitive = getCustomPrimitive(componentType);

			if (primitive == null) {
				//try as nested
				JSONObject jsonObject = parentArray.optJSONObject(pos);
				// An element that is not a JSON object cannot be converted. Super type elements
				// are built by readJson; other nested elements get a fresh auto implementation
				// filled by deserializeFrom, with any failure wrapped in SerializerException.
				if (jsonObject == null) {
					throw new Serializer.SerializerException("not able to convert type " + componentType);
				}

				//early exit for super type
				if (componentType.getAnnotation(SuperType.class) != null) {
					return Properties.readJson(componentType, jsonObject);
				}

				Object auto = Properties.autoImplement(componentType);

				try {
					deserializeFrom(implementor, componentType, auto, jsonObject);
				} catch (Exception e) {
					throw new Serializer.SerializerException(e);
				}

				obj = auto;
			} else {
				try {
					obj = primitive.create(parentArray.optString(pos));
				} catch (Exception ex) {
					throw new Serializer.SerializerException(ex);
				}
			}
		}
		return obj;
	}


	/**
	 * Failures are mapped to error types: reflection errors to AutoImplementationErr, unsupported
	 * or invalid values to IncompleteSupport and any other exception to Unkown.
	 */
	@Override
	public <T, E extends T> Result<None, SerializerErr> readProperties(Properties.AutoPropertyImplementor implementor, Class<T> type, final E instance, JSONObject json) {
		try {
			deserializeFrom(implementor, type, instance, json);
			return Result.ok(None.NIL);
		} catch (InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
			return Result.err(new SerializerErr(SerializerErr.SerializerErrType.AutoImplementationErr, e));
		} catch (Serializer.SerializerException e) {
			return Result.err(new SerializerErr(SerializerErr.SerializerErrType.IncompleteSupport, e));
		} catch (Exception e) {
			return Result.err(new SerializerErr(SerializerErr.SerializerErrType.Unkown, e));
		}
	}

	/**
	 * Resolves how a type is written as a string, in this order: cached descriptor, a registered
	 * custom primitive whose type is exactly this type, then a constructor marked
	 * CustomPrimitiveUnmarshaller paired with a method marked CustomPrimitiveMarshaller. Both
	 * annotations must be present; with only one, null is returned.
	 */
	private CustomPrimitiveJsonImplAnnotations getCustomPrimitive(Class<?> type) {
		//zentrale Map als Cache
		synchronized (sPrimitives) {
			if (sPrimitives.containsKey(type)) {
				return sPrimitives.get(type);
			}
		}

		//wenn wir keinen eintrag zum echten Typ haben, wandeln wir ggf. die custom PrimitiveType um
		for (de.brilaro.property.CustomPrimitive<?> primitive : Properties.getCustomPrimitives()) {
			if (primitive.getType() == type) {
				synchronized (sPrimitives) {
					CustomPrimitiveJsonImplAnnotations desc = new CustomPrimitiveJsonImplAnnotations(primitive);
					sPrimitives.put(type, desc);
					return desc;
				}
			}
		}

		// setAccessible lets private members be used; only the first annotated constructor and the
		// first annotated method are taken.
		Constructor<?> found = null;
		for (Constructor ctor : type.getDeclaredConstructors()) {
			if (ctor.getAnnotation(CustomPrimitiveUnmarshaller.class) != null) {
				found = ctor;
				ctor.setAccessible(true);
				break;
			}
		}

		Method found2 = null;
		for (Method method : type.getDeclaredMethods()) {
			if (method.getAnnotation(CustomPrimitiveMarshaller.class) != null) {
				found2 = method;
				method.setAccessible(true);
				break;
			}
		}

		if (found != null && found2 != null) {
			synchronized (sPrimitives) {
				CustomPrimitiveJsonImplAnnotations desc = new CustomPrimitiveJsonImplAnnotations(type, found, found2);
				sPrimitives.put(type, desc);

				return desc;
			}
		}
		return null;
	}

	/**
	 * Holds one of two sources: a registered CustomPrimitive, or a reflective constructor and
	 * marshaller method; the constructor used decides which is set and the other stays null.
	 */
	private static class CustomPrimitiveJsonImplAnnotations {
		final Class<?>       type;
		final Constructor<?> unmarshaller;
		final Method         marshaller;
		final de.brilaro.property.CustomPrimitive primitive;

		public CustomPrimitiveJsonImplAnnotations(Class<?> owner, Constructor<?> unmarshaller, Method marshaller) {
			super();
			this.type = owner;
			this.unmarshaller = unmarshaller;
			this.marshaller = marshaller;
			this.primitive = null;
		}

		public CustomPrimitiveJsonImplAnnotations(de.brilaro.property.CustomPrimitive<?> primitive) {
			this.type = primitive.getType();
			this.unmarshaller = null;
			this.marshaller = null;
			this.primitive = primitive;
		}

		/**
		 * A null string yields null instead of an instance; errors from a registered parser are
		 * wrapped in InvocationTargetException, and the reflective path passes the string as the
		 * constructor's only argument.
		 */
		private Object create(String json) throws IllegalAccessException, InvocationTargetException, InstantiationException {
			if (json == null) {
				return null;
			}
			if (primitive != null) {
				try {
					return primitive.parse(json);
				} catch (Throwable throwable) {
					throw new InvocationTargetException(throwable);
				}
			} else {
				return unmarshaller.newInstance(json);
			}
		}

		/**
		 * The reflective marshaller is invoked on the value itself with no arguments and its
		 * result is cast to String.
		 */
		private String marshal(Object val) throws InvocationTargetException, IllegalAccessException {
			if (primitive != null) {
				return primitive.write(val);
			} else {
				return (String) marshaller.invoke(val);
			}
		}
	}

	private static class CustomPrimitive {
		final Class<?>       type;
		final Constructor<?> unmarshaller;
		final Method         marshaller;

		public CustomPrimitive(Class<?> owner, Constructor<?> unmarshaller, Method marshaller) {
			super();
			this.type = owner;
			this.unmarshaller = unmarshaller;
			this.marshaller = marshaller;
		}

		private Object create(String json) throws IllegalAccessException, InvocationTargetException, InstantiationException {
			if (json == null) {
				return null;
			}
			return unmarshaller.newInstance(json);
		}

		private String marshal(Object val) throws InvocationTargetException, IllegalAccessException {
			return (String) marshaller.invoke(val);
		}
	}


}
