package de.brilaro.xml.serializer.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fills objects from a DOM tree by the same annotations the marshaller uses. Type codes: 0
 * element, 1 attribute, 2 element list, 4 text, 5 CDATA, 6 mashed element list.
 */
public class XMLUnmarshaller
{
	private final static boolean DEBUG = false;

	private static Logger logger = LoggerFactory
			.getLogger(XMLUnmarshaller.class);

	/**
	 * parseValue takes the first converter whose isType matches, so order would matter only if two
	 * converters claimed one class. One TDate instance serves every call of this unmarshaller, and
	 * its formatter is re-patterned on each conversion.
	 */
	private TypeConverter[] mConverter = { new TInt(), new TString(),
			new TBool(), new TDate(), new TShort(), new TByte(), new TChar(),
			new TFloat(), new TDouble(), new TLong() };

	/**
	 * the annotation cache
	 */
	private ReflectionCache mAnnotationCache = ReflectionCache.getInstance();

	public XMLUnmarshaller()
	{
		// fall back to a new cache if there is no shared instance
		if (mAnnotationCache == null)
		{
			mAnnotationCache = ReflectionCache
					.getNewInstance(new AnnotationScanProvider());
		}
	}

	/**
	 * @param src
	 * @param target
	 * @throws Exception
	 */
	public <E> E unmarshallTarget(org.w3c.dom.Element src, E target)
			throws Exception
	{
		if (target == null)
		{
			throw new IllegalArgumentException(
					"cannot handle null targets. how should I get a class object from this?");
		}
		//inject fields
		Class<?> cl = target.getClass();
		mAnnotationCache.scan(cl);
		ReflectedFieldInformation classinfo = mAnnotationCache
				.getFieldInformation(cl);

		if (classinfo == null)
		{
			// TODO
			logger.warn("TODO: warning, no fieldsinfo for this guy " + cl);
			// Returns null instead of the target here, and unmarshalComplete is not called.
			return null;
		}

		if (target instanceof CustomUnmarshalling)
		{
			((CustomUnmarshalling)target).unmarshal(src);
		}else
		{
		
		ArrayList<AnnotationInformation> arr = classinfo.getFields();
		int len = arr.size();
		for (int i = 0; i < len; i++)
		{
			AnnotationInformation ai = arr.get(i);
			Field f = ai.field;

			// if you are adding new marshalling strategy, just patch this
			// switch statement
			switch (ai.type)
			{
			case 0: // element
			{
				AnnotationScanProvider.AElementInformation info = (AnnotationScanProvider.AElementInformation) ai;
				String name = info.name;
				if (name.length() == 0)
				{
					name = f.getName();
				}
				org.w3c.dom.Element[] children = XMLHelper
						.getImmediateChilds(src, name);
				// A missing child leaves the field at whatever value the constructor gave it.
				if (children.length == 0)
				{
					continue; // nothing to do
				}
				// Only immediate children count, and more than one child with the same name is
				// rejected.
				if (children.length > 1)
				{
					throw new IllegalStateException(
							"check your document structure or your Element annotation, there are multiple childs of: "
									+ name);
				}
				//unmarshal is called with the class of the field. it may not be null
				Object pojo=unmarshal(children[0], f.getType());
				f.set(target, pojo);
			}
				break;
			case 1: // attribute
			{
				AnnotationScanProvider.AAttributeInformation info = (AnnotationScanProvider.AAttributeInformation) ai;
				String name = info.name;
				if (name.length() == 0)
				{
					name = f.getName();
				}
				Attr a = src.getAttributeNode(name);
				// trying to parse null is not that bad
				String attrName = (a != null) ? a.getValue() : null;

				// A missing attribute or a parse failure gives null. Setting null on a primitive
				// field throws, and the catch below then keeps the field's current value.
				Object value = parseValue(attrName, info, f);

				try
				{
					f.set(target, value);
				} catch (Exception e)
				{
					// values that cannot be assigned to the field are skipped
				}
			}
				break;

			case 2: // element list
			{
				AnnotationScanProvider.AElementListInformation info = (AnnotationScanProvider.AElementListInformation) ai;
				String name = info.entry;
				if (name.length() == 0)
				{
					name = f.getName();
				}
				org.w3c.dom.Element[] children = XMLHelper
						.getImmediateChilds(src, name);
				// The list item class is the first type argument: List<Foo> gives Foo. A raw List
				// throws, and a wildcard argument fails the cast to Class.
				Class<?> genericType = getFirstGenericType(f);
				ArrayList<Object> list = new ArrayList<Object>();
				int clen = children.length;
				for (int j = 0; j < clen; j++)
				{
					list.add(unmarshal(children[j], genericType));
				}
				// The field always gets a new ArrayList, even an empty one, so its type must
				// accept ArrayList.
				f.set(target, list);
			}
				break;

			case 4: // text
			{
				AnnotationScanProvider.ATextInformation info = (AnnotationScanProvider.ATextInformation) ai;
				String text = XMLHelper.getTextContent(src);
				Object value = parseValue(text, info, f);
				f.set(target, value);
			}
				break;

			case 5: // cdata
			{
				String cdata = XMLHelper.getCDATAContent(src);
				// The CDATA content is assigned as a String, so the field must be String-typed.
				f.set(target, cdata);
			}
				break;

			case 6: // mashed element list
			{
				AnnotationScanProvider.AMashedElementListInformation info = (AnnotationScanProvider.AMashedElementListInformation) ai;
				/*
				 * since we want the order of the original document, we have to
				 * scan the tree schema driven by each child element...
				 */
				NodeList nl = src.getChildNodes();
				ArrayList<Object> list = new ArrayList<Object>(nl.getLength());
				int clen = nl.getLength();
				for (int j = 0; j < clen; j++)
				{
					if (nl.item(j).getNodeType() == Node.ELEMENT_NODE)
					{
						org.w3c.dom.Element ele = (org.w3c.dom.Element) nl
								.item(j);
						// look up the class registered for this element name
						String name = ele.getNodeName();
						// A name missing from entries yields a null class, and unmarshal then
						// throws IllegalArgumentException.
						Class<?> _class = info.entries.get(name);

						list.add(unmarshal(ele, _class));
					}
				}
				f.set(target, list);
			}
				break;

			default:
				throw new RuntimeException(
						"field has an invalid annotation type: "
								+ cl.getName() + "." + f.getName() + " type:"
								+ ai.type);
			}
		}
	}
		
		if (target instanceof UnmarshalledObject)
		{
			((UnmarshalledObject)target).unmarshalComplete();
		}

		return target;
	}

	/**
	 * Unmarshals the given document into the given class type. That type must
	 * have a default ctor.
	 * 
	 * @param src
	 *            the source document (fragment)
	 * @param _class
	 *            the target class, may not be null
	 * @return the newly instantiated object
	 * @throws Exception
	 *             just anything
	 */
	public <E> E unmarshal(org.w3c.dom.Element src, Class<E> _class)
			throws Exception
	{
		if (src == null)
		{// we need to have a xml source
			throw new IllegalArgumentException("source is null");
		}
		if (_class == null)
		{// TODO maybe allow custom unmarshalling strategy to fill the data
			// though
			throw new IllegalArgumentException(
					"no way, don't bother me with null classes");
		}

		// call a empty ctor of the given type
		Constructor<E> ctor = _class.getDeclaredConstructor();
		// This also allows a private no-arg constructor. A class without one throws
		// NoSuchMethodException.
		ctor.setAccessible(true);
		E obj = ctor.newInstance();

		// inject the pojo with the xml values
		return unmarshallTarget(src, obj);

	}

	private Class<?> getFirstGenericType(Field field)
	{
		Type fieldType = field.getGenericType();

		if (fieldType instanceof ParameterizedType)
		{
			ParameterizedType pType = (ParameterizedType) fieldType;
			Type[] ptypes = pType.getActualTypeArguments();
			if (ptypes.length > 0)
			{
				// we are only interessted in the first generic type
				return (Class<?>) ptypes[0];
			}
		}
		throw new RuntimeException("field has no generic declaration: " + field);
	}

	/**
	 * this method gives you the value parsed corresponding to the type of the
	 * class f. take care that primitve types can never have null values...
	 * 
	 * @param value
	 * @param info
	 * @param f
	 * @return
	 */
	private Object parseValue(String value, AnnotationInformation info, Field f)
	{

		// lets parse attributes hardcoded
		if (value == null)
		{
			return null;
		}

		int tlen = mConverter.length;

		Class<?> targetClass = f.getType();

		for (int j = 0; j < tlen; j++)
		{
			TypeConverter tc = mConverter[j];
			if (tc.isType(targetClass))
			{
				return tc.convert(info, value);
			}
		}

		throw new RuntimeException("there is no type converter for "
				+ targetClass);

	}

	private static interface TypeConverter
	{
		/**
		 * The information object is usually an annotation carrier which may
		 * hold details needed for parsing or serializing.
		 * 
		 * @param info
		 * @param input
		 * @return
		 */
		public abstract Object convert(AnnotationInformation info, String input);

		public abstract boolean isType(Class<?> clazz);
	}

	private static class TInt implements TypeConverter
	{
		public Object convert(AnnotationInformation info, String input)
		{
			if (input == null)
			{
				return null;
			}
			try
			{
				// Malformed input such as "12a" gives null instead of throwing.
				return Integer.parseInt(input);
			} catch (Exception e)
			{
				return null;
			}
		}

		public boolean isType(Class<?> clazz)
		{
			return ((clazz == Integer.class) || (clazz == int.class));
		}
	}

	private static class TString implements TypeConverter
	{
		public boolean isType(Class<?> clazz)
		{
			return (clazz == String.class);
		}

		public Object convert(AnnotationInformation info, String input)
		{
			return input;
		}

	}

	private static class TBool implements TypeConverter
	{
		public Object convert(AnnotationInformation info, String input)
		{
			try
			{
				// Only "true" in any case or "1" give true. "yes" or "" give false.
				String lc = input.toLowerCase();
				return lc.equals("true") || lc.equals("1");

			} catch (Exception e)
			{
				return null;
			}
		}

		public boolean isType(Class<?> clazz)
		{
			return ((clazz == Boolean.class) || (clazz == boolean.class));
		}
	}

	private static class TFloat implements TypeConverter
	{
		public Object convert(AnnotationInformation info, String input)
		{
			try
			{
				return Float.parseFloat(input);
			} catch (Exception e)
			{
				return null;
			}
		}

		public boolean isType(Class<?> clazz)
		{
			return ((clazz == Float.class) || (clazz == float.class));
		}
	}

	private static class TDouble implements TypeConverter
	{
		public Object convert(AnnotationInformation info, String input)
		{
			try
			{
				return Double.parseDouble(input);
			} catch (Exception e)
			{
				return null;
			}
		}

		public boolean isType(Class<?> clazz)
		{
			return ((clazz == Double.class) || (clazz == double.class));
		}
	}

	private static class TByte implements TypeConverter
	{
		public Object convert(AnnotationInformation info, String input)
		{
			try
			{
				return Byte.parseByte(input);
			} catch (Exception e)
			{
				return (byte) 0;
			}
		}

		public boolean isType(Class<?> clazz)
		{
			return ((clazz == Byte.class) || (clazz == byte.class));
		}
	}

	private static class TShort implements TypeConverter
	{
		public Object convert(AnnotationInformation info, String input)
		{
			try
			{
				return Short.parseShort(input);
			} catch (Exception e)
			{
				return (short) 0;
			}
		}

		public boolean isType(Class<?> clazz)
		{
			return ((clazz == Short.class) || (clazz == short.class));
		}
	}

	private static class TLong implements TypeConverter
	{
		public Object convert(AnnotationInformation info, String input)
		{
			try
			{
				return Long.parseLong(input);
			} catch (Exception e)
			{
				return null;
			}
		}

		public boolean isType(Class<?> clazz)
		{
			return ((clazz == Long.class) || (clazz == long.class));
		}
	}

	private static class TDate implements TypeConverter
	{
		private SimpleDateFormat mSdf = new SimpleDateFormat();

		public Object convert(AnnotationInformation info, String input)
		{
			String pattern = "";
			if (info instanceof AnnotationScanProvider.AAttributeInformation)
			{
				AnnotationScanProvider.AAttributeInformation tinfo = (AnnotationScanProvider.AAttributeInformation) info;
				pattern = tinfo.datePattern;

			} else if (info instanceof AnnotationScanProvider.ATextInformation)
			{
				AnnotationScanProvider.ATextInformation tinfo = (AnnotationScanProvider.ATextInformation) info;
				pattern = tinfo.datePattern;
			}
			mSdf.applyPattern(pattern);
			try
			{
				// parse reads from the start of the input and ignores trailing text. Unparseable
				// input gives the epoch, new Date(0), not null.
				return mSdf.parse(input);
			} catch (ParseException e)
			{
				return new Date(0);
			}
		}

		public boolean isType(Class<?> clazz)
		{
			return ((clazz == Date.class));
		}
	}

	private static class TChar implements TypeConverter
	{
		public Object convert(AnnotationInformation info, String input)
		{
			// Only the first character is kept: "abc" gives 'a'.
			return (input.length() > 0) ? input.charAt(0) : 0;
		}

		public boolean isType(Class<?> clazz)
		{
			return ((clazz == Character.class) || (clazz == char.class));
		}
	}

}
