/*
 * Models one address-form field read from XML, with every attribute kept as a string. Fields holds
 * a list that is searched by name and can be deep-copied. Copies and merges go through
 * overrideWith(Field), which copies each non-null value listed by the reflection cache. A layout
 * entry can therefore override a base definition while inheriting what it leaves unset.
 * overrideWith(Country) then fills in the pattern and sample value for the field's name, and
 * getXTCIFlags maps a field name to a fixed set of flag strings.
 */
package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.AnnotationInformation;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.ReflectionCache;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.ArrayList;
import java.util.List;

@Root(name = "field")
public class Field
{
	@Attribute
	String label_mps;

	@Attribute
	String type;

	// it might either be a pixel(int) or a percentage(float)
	@Attribute
	String width;
	
	@Attribute(name = "maxlength")
	String maxLength;
	
	@Attribute
	String minLength;
	
	@Attribute
	String minVisibleLength;
	
	@Attribute
	String name;

	@Attribute
	String mandatory;
	
	@Attribute
	String sampleValue;

	@Attribute
	String values;
	
	@Attribute String pattern;
	
	@Root(name = "fields")
	public static class Fields
	{
		@ElementList(entry = "field")
		List<Field> fields;

		public Fields()
		{
			fields = new ArrayList<Field>();
		}
		
		/**
		 * Each Field is cloned through the copy constructor, so changing a copied Field leaves the
		 * Fields in rhs unchanged.
		 */
		public Fields(Fields rhs)
		{
			fields = new ArrayList<Field>();
			for (Field rhsField : rhs.fields)
			{
				fields.add(new Field(rhsField));
			}
		}
		
		/**
		 * Returns the first field whose name equals the argument. A null argument throws
		 * NullPointerException.
		 */
		public Field getField(String name)
		{
			for (Field f : fields)
			{
				if (name.equals(f.getName()))
				{
					return f;
				}
			}

			return null;
		}

		public List<Field> getFields()
		{
			return fields;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getMinVisibleLength()
	{
		return minVisibleLength;
	}

	public void setMinVisibleLength(String minVisibleLength)
	{
		this.minVisibleLength = minVisibleLength;
	}

	public String getMinLength()
	{
		return minLength;
	}

	public void setMinLength(String minLength)
	{
		this.minLength = minLength;
	}

	public String getMaxLength()
	{
		return maxLength;
	}

	public void setMaxLength(String maxLength)
	{
		this.maxLength = maxLength;
	}

	public String getLabel_mps()
	{
		return label_mps;
	}

	public void setLabel_mps(String label_mps)
	{
		this.label_mps = label_mps;
	}

	public String getValues()
	{
		return values;
	}

	public void setValues(String values)
	{
		this.values = values;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getWidth()
	{
		return width;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}
	
	/**
	 * Trims whitespace and removes every percent sign before parsing, so " 50% " gives 50.0 and
	 * "120" gives 120.0, and pixel and percent widths come out alike. A null width gives 0, and
	 * non-numeric text throws NumberFormatException.
	 */
	public float getWidthAsFloat()
	{
		if (width == null)
		{
			return 0f;
		}
		
		return Float.parseFloat(width.trim().replace("%", ""));
	}

	public String getMandatory()
	{
		return mandatory;
	}

	public void setMandatory(String mandatory)
	{
		this.mandatory = mandatory;
	}

	public String getSampleValue()
	{
		return sampleValue;
	}

	public void setSampleValue(String sampleValue)
	{
		this.sampleValue = sampleValue;
	}
	
	public Field()
	{
		
	}
	
	/**
	 * The new object starts with every attribute null, so copying the non-null values from rhs
	 * gives a field-by-field copy.
	 */
	public Field(Field rhs)
	{
		overrideWith(rhs);
	}
	
	/**
	 * Null values in rhs leave this object's value in place. For example, an rhs that sets only
	 * width="30%" changes only width.
	 */
	public synchronized void overrideWith(Field rhs)
	{
		List<AnnotationInformation> rhsFields = ReflectionCache.getInstance().getFieldInformation(Field.class).getFields();
		synchronized (rhs)
		{
			
			for (AnnotationInformation ai : rhsFields)
			{
				try
				{
					Object value = ai.field.get(rhs);
					// only add non null values!
					if (value != null)
					{
						ai.field.set(this, value);	
					}
				}
				catch (IllegalAccessException e)
				{
					// A field that cannot be accessed is reported and skipped, and the remaining
					// fields are still copied.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The country's values replace pattern and sampleValue even when they are null. For example, a
	 * field named "zip" gets the country's zip pattern, while "street" gets a null pattern. A null
	 * country leaves both values unchanged.
	 */
	public void overrideWith(Country country)
	{
		if(country != null)
		{
			this.pattern = country.getPattern(getName());
			this.sampleValue = country.getSampleValue(getName());
		}
	}

	/**
	 * Maps a field name to its flag strings. house_no and middlename each carry one flag.
	 */
	protected static XTCIFlagsMapping[] xtciFlagsMappings = 
		{
			new XTCIFlagsMapping("house_no", new String[]
			{ 
				"separate_street"
			}),
			new XTCIFlagsMapping("middlename", new String[]
			{ 
					"separate_name"
			})
		};
	
	protected static class XTCIFlagsMapping
	{
		String[] xtci_flags;
		String field_name;
		
		public XTCIFlagsMapping(String name, String[] flags)
		{
			this.field_name = name;
			this.xtci_flags = flags;
		}
	}
		
	/**
	 * Returns the shared array of the first mapping whose name matches, not a copy. A null or
	 * unmatched name gives an empty array.
	 */
	public String[] getXTCIFlags()
	{
		for(XTCIFlagsMapping xtciMapping : xtciFlagsMappings)
		{			
			if(xtciMapping.field_name.equals(getName()))
			{
				return xtciMapping.xtci_flags;
			}
		}
		
		return new String[]{};
	}
	
	public String getPattern() {
		return pattern;
	}
	
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
