/*
 * Holds the border definitions for one area type, read from XML, and can merge with another set of
 * the same area type. unmarshal reads the area type from the element's type attribute and the
 * border entries through the inherited list reader. A BY_LIST set must contain at least one
 * border. For BY_NAME sets, processReferences later replaces the list with borders looked up by
 * name in the whole style, so it must run after every referenced border is loaded. The nested
 * Border class parses one border's name, position, color, width and flag.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidLengthException;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredElementException;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

@Root(name="borders")
public class Borders extends IterableList implements CustomUnmarshalling, JoinableElement<Borders>
{
	AreaTypeEnum		mAreaType;
	List <Border>		mBorderList = new ArrayList <Border> ();
	
	public Borders()
	{
		super();
	}
	
	public List<Border> getBorderList()
	{
		return mBorderList;
	}
	
	public void setBorderList(List<Border> pBorderList)
	{
		mBorderList = pBorderList;
	}
	
	public AreaTypeEnum getAreaType()
	{
		return mAreaType;
	}
	
	public void setAreaType(AreaTypeEnum pAreaType)
	{
		mAreaType = pAreaType;
	}

	@Override
	public Borders join (Borders pOther) throws UnmarshallingException
	{
		// we can join borders only if their area type is equal.
		if (this.getAreaType() != pOther.getAreaType())
			return null;
		
		Borders b = new Borders ();
		b.joinOf(this, pOther);
		b.setAreaType(this.getAreaType());
		// The result takes a copy of pOther's borders and falls back to this set's list only when
		// pOther's list is null. The other list replaces this one instead of being appended: this
		// [a, b] joined with other [c] gives [c].
		b.setBorderList ((pOther.getBorderList() != null ? new ArrayList<Borders.Border>(pOther.getBorderList()) : new ArrayList<Borders.Border>(getBorderList ())));
		return b;
	}

	@Override
	public void unmarshal(Element pElement) throws UnmarshallingException
	{
		// This call is outside the try, so its UnmarshallingException propagates unwrapped, while
		// every failure below is wrapped.
		super.unmarshal(pElement);
		try
		{
			XMLUnmarshaller unmarshaller = new XMLUnmarshaller ();
			Borders.XML xml = unmarshaller.unmarshal(pElement, Borders.XML.class);
			mBorderList = unmarshallList(unmarshaller, pElement, "border", Border.class);
			// The check runs after mBorderList has already been replaced, so a BY_LIST set with no
			// border entries fails with a wrapped MissingRequiredElementException and keeps its
			// old area type.
			if (getApply() == ApplyEnum.BY_LIST)
			{
				if (mBorderList == null || mBorderList.isEmpty())
				{
					throw new MissingRequiredElementException("border");
				}
			}
			mAreaType = AreaTypeEnum.fromXML(xml.type);
		}
		catch (Exception e)
		{
			throw new UnmarshallingException(e);
		}
	}
	
	public Border findBorder(String pName)
	{
		if (mBorderList != null)
		{
			for (Border b : mBorderList)
			{
				// pName must be non-null. The first border whose name matches exactly is returned,
				// and borders with a null name never match.
				if (pName.equals(b.getName()))
					return b;
			}
		}
		return null;
	}

	@Override
	public void processReferences(DesignStyleV2 pStyle) throws InvalidReferenceException
	{
		// When there are no name references, the list read from XML is kept. The first name the
		// style cannot resolve throws, leaving mBorderList partly filled.
		if (getApply() == ApplyEnum.BY_NAME && mNameReferences != null)
		{
			mBorderList = new ArrayList <Border> ();
			for (String name : mNameReferences)
			{
				Border b = pStyle.findBorder(name);
				if (b == null)
					throw new InvalidReferenceException ("border " + name);
				mBorderList.add(b);
			}
		}
	}

	@Root (name="__borders")
	public static class XML 
	{
		@Attribute
		String type;
	}
	
	@Root(name="border")
	public static class Border implements CustomUnmarshalling
	{
		String				mName;
		BorderPositionEnum  mPosition;
		Color	  	        mColor;
		float			    mWidth;
		boolean				mGsel;
	
		@Root(name="__border")
		public static class XML
		{
			@Attribute String name;
			@Attribute String position;
			@Attribute String color;
			@Attribute String width;
			@Attribute String gsel; // XML bool
			
		}

		public String getName()
		{
			return mName;
		}
		
		public BorderPositionEnum getPosition()
		{
			return mPosition;
		}
		
		public Color getColor()
		{
			return mColor;
		}
		
		public float getWidth()
		{
			return mWidth;
		}
		
		public boolean isGsel()
		{
			return mGsel;
		}

		@Override
		public void unmarshal(Element pElement) throws UnmarshallingException
		{
			try
			{
				XMLUnmarshaller unmarshaller = new XMLUnmarshaller ();
				Border.XML xml = unmarshaller.unmarshal(pElement, Border.XML.class);
				mName = xml.name;
				mPosition = BorderPositionEnum.fromXML(xml.position);
				// The color string must match "#rrggbb" or "#rrggbb,a" with one or two hex alpha
				// digits, otherwise parsing fails.
				mColor = new Color(xml.color);
				mWidth = Float.parseFloat(xml.width);
				// The width must parse as a float. 0 is accepted and any negative value is
				// rejected.
				if (mWidth < 0.0)
					throw new InvalidLengthException(xml.width);
				// false is passed as the default value for the flag.
				mGsel = XMLBoolean.parseBoolean(xml.gsel, false);
			}
			catch (Exception e)
			{
				throw new UnmarshallingException(e);
			}			
		}
	}
}
