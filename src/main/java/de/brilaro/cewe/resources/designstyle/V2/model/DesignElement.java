/*
 * Describes one design element: a required design element id plus an optional name, unique name,
 * production id, mirror axis, two flags and source-to-target color mappings. unmarshal maps the
 * element's attributes onto the nested XML holder, checks the id, converts the flag strings
 * through XMLBoolean and reads mirror-axis straight from the DOM element. hashOf combines the id,
 * mirror axis and mappings into a long, and ColorMapping supplies the per-mapping and per-array
 * values. ColorMapping reads its source and target colors from one color child element.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredAttributeException;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Element;

@Root(name="DesignElement")
public class DesignElement implements CustomUnmarshalling
{
	@Nonnull
	String mDesignElementId;
	String mName;
	@Nullable
	String mUniqueName;
	@Nullable
	String mProductionId;
	@Nullable
	AxisEnum mMirrorAxis;
	boolean mGsel;
	/**
	 * Starts empty, and unmarshal always stores a non-null array, so callers can iterate it
	 * without a null check.
	 */
	ColorMapping [] mColorMappings = new ColorMapping [0];
	boolean mKeepAspectRatio;
	
	public DesignElement()
	{
		super();
	}
	
	
	
	public boolean isKeepAspectRatio()
	{
		return mKeepAspectRatio;
	}

	@Nullable
	public AxisEnum getMirrorAxis()
	{
		return mMirrorAxis;
	}
	

	public String getDesignElementId()
	{
		return mDesignElementId;
	}
	
	public void setDesignElementId(String pDesignElementId)
	{
		this.mDesignElementId = pDesignElementId;
	}


	public String getProductionId()
	{
		return mProductionId;
	}
	
	public void setProductionId(String pProductionId)
	{
		this.mProductionId = pProductionId;
	}


	public String getName()
	{
		return mName;
	}
	
	public String getUniqueName()
	{
		return mUniqueName;
	}


	public void setUniqueName(String pUniqueName)
	{
		this.mUniqueName = pUniqueName;
	}


	public boolean isGsel()
	{
		return mGsel;
	}


	public void setGsel(boolean pGsel)
	{
		this.mGsel = pGsel;
	}
	
	public ColorMapping [] getColorMappings()
	{
		return mColorMappings;
	}


	@Override
	public void unmarshal(Element pElement) throws UnmarshallingException
	{
		try
		{
			
			XMLUnmarshaller unmarshaller = new XMLUnmarshaller ();
			DesignElement.XML xml = unmarshaller.unmarshal (pElement, DesignElement.XML.class);		
			mName = xml.name;
			mDesignElementId = xml.designElementId;
			// mName and mDesignElementId are already set when a missing or empty id throws, so a
			// failed read can leave a partly updated element.
			if (mDesignElementId == null || mDesignElementId.isEmpty())
			{
				throw new MissingRequiredAttributeException ("designElementId");
			}
			mProductionId = xml.productionId;
			mUniqueName = xml.uniqueName;
			// false and true are passed as the defaults for gsel and keepAspectRatio.
			mGsel = XMLBoolean.parseBoolean(xml.gsel, false);
			mKeepAspectRatio = XMLBoolean.parseBoolean(xml.keepAspectRatio, true);
			if (xml.colorMappings != null)
			{
				mColorMappings = xml.colorMappings.toArray(new DesignElement.ColorMapping [xml.colorMappings.size()]);
			}
			else
			{
				mColorMappings = new DesignElement.ColorMapping [0];
			}
			// The DOM getAttribute returns an empty string for an absent attribute, so an element
			// without mirror-axis gets a null axis.
			String an = pElement.getAttribute("mirror-axis");
			if (an == null || an.isEmpty())
				mMirrorAxis = null;
			else
				mMirrorAxis = AxisEnum.fromXML(an);
			
		}
		catch (Exception e)
		{
			throw new UnmarshallingException(e);
		}
	}

	@Root(name="__designElement")
	public static class XML
	{
		@Attribute
		String name;
		
		@Attribute
		String designElementId;
		
		@Attribute 
		String productionId;
		
		@Attribute 
		String uniqueName;
		
		@Attribute 
		String gsel; // is XML bool
		
		@Attribute 
		String keepAspectRatio; // is XML bool
		
		@ElementList(entry="color")
		List <ColorMapping> colorMappings = new ArrayList<DesignElement.ColorMapping>();
	}

	long hashOf ()
	{
		// hashOf needs a non-null id, so it should be called only after a successful unmarshal or
		// setDesignElementId.
		long hashVal = getDesignElementId().hashCode();
		ColorMapping [] cm = getColorMappings();
		if (mMirrorAxis != null)
			hashVal += Math.pow (137, mMirrorAxis.ordinal());
		if (cm != null)
			hashVal ^= 13L * ColorMapping.hashCodeOf(cm);
		return hashVal;
	}

	@Root(name="color")
	public static class ColorMapping implements CustomUnmarshalling
	{
		Color mSource;
		Color mTarget;
		
		public Color getSource()
		{
			return mSource;
		}
		
		public Color getTarget()
		{
			return mTarget;
		}
		
		public long hashOf ()
		{
			long hashVal = mSource.getColor();
			// Multiplication binds tighter than ^, so this is (19 × target) XOR (137 × shifted mix
			// of source). Swapping source and target therefore changes the value, and the
			// arithmetic right shift keeps the sign of opaque colors.
			return 19L * mTarget.getColor() ^ 137L * ((hashVal >> 3) ^ (hashVal << 7));
		}
		
		public static long hashCodeOf (ColorMapping [] pMappings)
		{
			// The per-mapping values are added, so the result ignores mapping order but depends on
			// the count. An empty array gives 0, and one mapping with value h gives 113 + 1119h.
			long h = 113 * pMappings.length;
			for (ColorMapping cm : pMappings)
			{
				h += 1119 * cm.hashOf();
			}
			return h;
		}

		@Override
		public void unmarshal(Element pElement) throws UnmarshallingException
		{
			try 
			{
				XMLUnmarshaller unmarshaller = new XMLUnmarshaller ();
				ColorMapping.XML xml = unmarshaller.unmarshal (pElement, ColorMapping.XML.class);
				// Both source and target are required and must be valid color strings. Either
				// failure is wrapped into an UnmarshallingException.
				mSource = new Color(xml.source);
				mTarget = new Color(xml.target);
			}
			catch (Exception e)
			{
				throw new UnmarshallingException(e);
			}
		}
		
		@Root(name="__color")
		public static class XML
		{
			@Attribute
			String source;
			@Attribute
			String target;
		}
	}
}
