package de.brilaro.xml.serializer.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Writes the annotated fields of an object into a DOM tree. Elements and element lists become
 * child elements, attributes are set on the parent, and text and CDATA become the parent's
 * content. Each non-null value is handled recursively.
 */
public class XMLMarshaller
{

	private static Logger logger = LoggerFactory
			.getLogger(XMLMarshaller.class);

	boolean debugOut = false;

	/**
	 * the annotation cache
	 */
	private ReflectionCache mAnnotationCache = ReflectionCache.getInstance();

	public XMLMarshaller()
	{
		// fall back to a new cache if there is no shared instance
		if (mAnnotationCache == null)
		{
			mAnnotationCache = ReflectionCache
					.getNewInstance(new AnnotationScanProvider());
		}
	}

	public void marshal(org.w3c.dom.Element target, Object obj)
			throws Exception
	{
		// Only the root class is scanned here. Nested values go straight to getFieldInformation,
		// which scans their classes on demand.
		mAnnotationCache.scan(obj.getClass());
		// Elements must come from the target's owner document, or appending them to the target
		// would fail.
		marshal(target.getOwnerDocument(), target, obj);
	}

	public void setDebug(boolean val)
	{
		debugOut = val;
	}

	/**
	 * Don't know what exactly I am writing the document / fragment to. Maybe
	 * the resulting string does not contain the same amount and view of
	 * namespaces, I have nothing to look up here.
	 * 
	 * @param doc
	 * @param parent
	 * @param obj
	 * @throws Exception
	 */
	private void marshal(Document doc, org.w3c.dom.Element parent, Object obj)
			throws Exception
	{
		if (parent == null)
		{
			throw new IllegalArgumentException("parent is null");
		}
		if (obj == null)
		{// TODO maybe allow custom marshal strategy to inject the data
			throw new IllegalArgumentException(
					"no way, don't bother me with null objects");
		}
		// BEFOREMARSHAL callback
		if (obj instanceof MarshalledObject)
		{
			((MarshalledObject) obj).beforeMarshal();
		}

		ReflectedFieldInformation classinfo = mAnnotationCache
				.getFieldInformation(obj.getClass());

		if (classinfo == null)
		{
			if (debugOut)
			{
				logger.warn("TODO: warning, no fieldsinfo for this guy "
						+ obj.getClass());
			}
			// nothing to do here,since there are no fields annotated
			return;
		}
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
					// An empty annotation name falls back to the Java field name, so a field title
					// with name "" becomes an element named title.
					if (name.length() == 0)
					{
						name = f.getName();
					}
					Object value = f.get(obj);
					// Optional null fields are left out entirely. A required null throws after
					// earlier fields were already appended, leaving the parent partly filled.
					if (value == null)
					{
						if (info.required)
						{
							throw new IllegalArgumentException(
									"got an element which is null but is required: "
											+ obj.getClass().getName() + "."
											+ f.getName());
						}
						continue;
					}
					org.w3c.dom.Element ele = doc.createElement(name);
					parent.appendChild(ele);
					// The object graph must be acyclic. Each non-null value is marshaled into a
					// new child element, and visited objects are not recorded.
					marshal(doc, ele, value);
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
					Object value = f.get(obj);
					if (value == null)
					{
						if (info.required)
						{
							throw new IllegalArgumentException(
									"got an attribute which is null but is required: "
											+ obj.getClass().getName() + "."
											+ f.getName());
						}

						continue;
					}
					if (value != null)
					{
						// setAttribute replaces an existing attribute of the same name, so when
						// two fields map to one name the later field wins.
						parent.setAttribute(name, convert(info, value));
					}
				}
					break;

				case 2: // element list
				{
					AnnotationScanProvider.AElementListInformation info = (AnnotationScanProvider.AElementListInformation) ai;
					// Each list item becomes its own sibling element named by entry, directly
					// under the parent with no wrapper. A list of three items gives three sibling
					// elements.
					String name = info.entry;
					if (name.length() == 0)
					{
						name = f.getName();
					}
					Object value = f.get(obj);
					if (value == null)
					{
						if (info.required)
						{
							throw new IllegalArgumentException(
									"got an elementlist which is null but is required: "
											+ obj.getClass().getName() + "."
											+ f.getName());
						}
						continue;
					}
					if (value instanceof List)
					{
						List<?> l = (List<?>) value;
						int listLen = l.size();
						for (int j = 0; j < listLen; j++)
						{
							value = l.get(j);
							// Null items are skipped with a warning, so fewer elements than
							// list.size() may be written.
							if (value == null)
							{
								LoggerFactory
										.getLogger(this.getClass())
										.warn(
												"cannot handle null entry in list {}",
												obj.getClass().getName()
														+ "." + f.getName());
								continue;
							}
							org.w3c.dom.Element ele = doc.createElement(name);
							parent.appendChild(ele);
							marshal(doc, ele, value);
						}

					} else
					{
						// Only java.util.List is accepted. Sets and arrays throw here.
						throw new IllegalArgumentException(
								"got an elementlist but is not of type java.util.List<?>: "
										+ obj.getClass().getName() + "."
										+ f.getName());
					}
				}

					break;

				case 4: // text
				{
					AnnotationScanProvider.ATextInformation info = (AnnotationScanProvider.ATextInformation) ai;
					Object value = f.get(obj);
					if (value == null)
					{
						if (info.required)
						{
							throw new IllegalArgumentException(
									"got a text which is null but is required: "
											+ obj.getClass().getName() + "."
											+ f.getName());
						}
						continue;

					}
					if (value != null)
					{
						XMLHelper.setTextContent(parent,
								convert(info, value));
					}
				}
					break;

				case 5: // cdata
				{
					AnnotationScanProvider.ACDATAInformation info = (AnnotationScanProvider.ACDATAInformation) ai;
					Object value = f.get(obj);
					if (value == null)
					{
						if (info.required)
						{
							throw new IllegalArgumentException(
									"got a cdata which is null but is required: "
											+ obj.getClass().getName() + "."
											+ f.getName());
						}
						continue;
					}
					if (value != null)
					{
						// CDATA is always written with toString; convert is not applied.
						XMLHelper.setCDATACOntent(parent, value.toString());
					}
				}
					break;

				case 6: // mashed element list
				{
					AnnotationScanProvider.AMashedElementListInformation info = (AnnotationScanProvider.AMashedElementListInformation) ai;
					Object value = f.get(obj);
					if (value == null)
					{
						continue;
					}
					// Each item becomes a sibling element named by the entry registered for its
					// class, in list order, as the unmarshaller reads them back.
					for (Object item : (List<?>) value)
					{
						String name = null;
						for (Map.Entry<String, Class<?>> e : info.entries.entrySet())
						{
							if (item != null && e.getValue() == item.getClass())
							{
								name = e.getKey();
							}
						}
						if (name == null)
						{
							throw new IllegalArgumentException(
									"no entry for list item " + item + ": "
											+ obj.getClass().getName() + "."
											+ f.getName());
						}
						org.w3c.dom.Element ele = doc.createElement(name);
						parent.appendChild(ele);
						marshal(doc, ele, item);
					}
				}
					break;
				default:
					throw new RuntimeException(
							"field has an invalid annotation type: "
									+ obj.getClass().getName() + "."
									+ f.getName() + " type:" + ai.type);

			}
		}
	}

	/**
	 * The corresponding annotation gives more hints about the conversion
	 * process. In the moment we need to handle booleans and dates to custom
	 * types, else we have the fields .toString value.
	 * 
	 * @param info
	 * @param value
	 * @return
	 */
	private String convert(AnnotationInformation info, Object value)
	{

		// Only attributes get the boolNumber rendering, and only attributes and text get the
		// datePattern rendering; every other value uses
		// toString. The class test is exact, so subclasses of Boolean or Date fall through to
		// toString.
		if (info.type == 1)
		{
			AnnotationScanProvider.AAttributeInformation attrinfo = (AnnotationScanProvider.AAttributeInformation) info;
			// handle booleans, since we have a custom render mode: 0/1
			Class<?> cl = value.getClass();
			// With boolNumber, true is written as "1" and false as "0".
			if (Boolean.class == cl && attrinfo.boolNumber)
			{
				Boolean b = (Boolean) value;
				if (b.booleanValue())
				{
					return "1";
				} else
				{
					return "0";
				}

			}

			// handle Dates, since the pattern may be custom
			cl = value.getClass();
			if (cl == Date.class)
			{
				// The pattern yyyy-MM-dd, for example, writes the year, month and day separated by
				// dashes.
				SimpleDateFormat sdf = new SimpleDateFormat(attrinfo.datePattern);
				Date date = (Date) value;
				return sdf.format(date);

			}
		}
		if (info.type == 4 && value.getClass() == Date.class)
		{
			AnnotationScanProvider.ATextInformation textinfo = (AnnotationScanProvider.ATextInformation) info;
			return new SimpleDateFormat(textinfo.datePattern).format((Date) value);
		}

		return value.toString();
	}

	/**
	 * Scans the given class for a <code>Root</code> annotation using the
	 * annotation cache.
	 * 
	 * @param clazz
	 * @return the root annotation value of the given type
	 */
	public static String getRootName(Class<?> clazz)
	{
		ReflectionCache cache = ReflectionCache.getInstance();
		if (cache == null)
		{
			cache = ReflectionCache.getNewInstance(new AnnotationScanProvider());
		}
		cache.scan(clazz);
		// 1. find the class information of this class and
		// 2. find the root annotation and take the value
		Annotation annotation = cache.getClassInformation(clazz)
				.getClassAnnotations();
		if ((annotation != null)
				&& (annotation instanceof Root))
		{
			Root root = (Root) annotation;
			String fname = root.name();
			// An empty Root name falls back to the simple class name, without the package.
			if (fname.length() == 0)
			{
				return clazz.getSimpleName();
			}
			return fname;
		}
		throw new IllegalArgumentException(
				"the class is not annotated with the root annotation: "
						+ clazz.getName());
	}

	/**
	 * This is just a convenience method wrapping
	 * {@link #getRootName(Class)} to utilize the
	 * annotation cache
	 * 
	 * @param obj
	 * @return
	 */
	public static String getRootName(Object obj)
	{
		return getRootName(obj.getClass());
	}

}
