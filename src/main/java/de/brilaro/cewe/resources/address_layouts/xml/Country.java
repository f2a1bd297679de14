/*
 * Holds per-country address data read from XML: an ISO code, example values keyed by element tag
 * name, and a zip pattern. Countries finds a Country by code with a linear scan. Example builds
 * its own map by walking its child elements and unmarshalling each one as a TagValue.
 * getSampleValue and getPattern return null whenever a needed piece is absent, so
 * Field.overrideWith(Country) can assign their results directly.
 */
package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;

@Root(name = "country")
public class Country
{
	@Attribute
	String isocode;

	@Element
	Example example;

	@Element
	TagValue zip_pattern;

	@Root(name = "countries")
	public static class Countries
	{
		@ElementList(entry = "country")
		List<Country> countries = new ArrayList<Country>();

		/**
		 * This is a linear scan where the first match wins, so later entries with a duplicate code
		 * are never returned. A null isocode throws NullPointerException, because equals is called
		 * on the argument.
		 */
		public Country getCountry(String isocode)
		{
			for (Country country : countries)
			{
				if (isocode.equals(country.getIsocode()))
				{
					return country;
				}
			}

			return null;
		}
	}

	@Root(name = "tag_value")
	public static class TagValue
	{
		@Attribute
		String value;

		public String getValue()
		{
			return value;
		}

		public void setValue(String value)
		{
			this.value = value;
		}
	}

	@Root(name = "example")
	public static class Example implements CustomUnmarshalling
	{
		/**
		 * The map is keyed by child tag name, and a repeated tag overwrites the earlier value.
		 */
		Map<String, TagValue> elements = new TreeMap<String, TagValue>();

		public void unmarshal(org.w3c.dom.Element e) throws UnmarshallingException
		{
			// Only element children are taken, so text and comment nodes are skipped. Each element
			// becomes a TagValue, so a child zip element with value 12345 stores "zip" -> "12345".
			// Any unmarshalling failure is wrapped in UnmarshallingException.
			for (Node cNode = e.getFirstChild(); cNode != null; cNode = cNode.getNextSibling())
			{
				if (cNode.getNodeType() == Node.ELEMENT_NODE)
				{
					org.w3c.dom.Element cElement = (org.w3c.dom.Element) cNode;
					XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
					TagValue tagValue;
					try
					{
						tagValue = unmarshaller.unmarshal(cElement, TagValue.class);
					}
					catch (Exception e1)
					{
						throw new UnmarshallingException(e1);
					}

					elements.put(cElement.getTagName(), tagValue);
				}
			}
		}
	}

	public String getIsocode()
	{
		return isocode;
	}

	public String getSampleValue(String elem)
	{
		if (example == null)
		{
			return null;
		}

		TagValue tv = example.elements.get(elem);
		if (tv == null)
		{
			return null;
		}

		return tv.getValue();
	}

	/**
	 * Only the "zip" element has a pattern. Any other name, including null, gives null.
	 */
	public String getPattern(String elem)
	{
		if (!"zip".equals(elem))
		{
			return null;
		}

		if (zip_pattern == null)
		{
			return null;
		}

		return zip_pattern.getValue();
	}
}
