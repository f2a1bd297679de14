/*
 * Holds the corner sets for one area type, read from a cornersets element whose type attribute is
 * required, and can merge with another collection of the same type. join gives the new collection
 * the other collection's corner sets and passes both collections to the inherited joinOf. No
 * references need resolving after loading.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.cewe.resources.designstyle.V2.exceptions.MissingRequiredAttributeException;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

@Root(name="cornersets")
public class CornerSets extends IterableList implements JoinableElement<CornerSets>
{
	/**
	 * Starts empty, so the count is 0 and every index throws before unmarshal has run.
	 */
	CornerSet [] mCornerSets = new CornerSet[0];
	AreaTypeEnum mType;
	
	public CornerSets()
	{
		super();
	}

	public CornerSet[] getCornerSets()
	{
		return mCornerSets;
	}
	
	public int getCornerSetCount ()
	{
		return mCornerSets.length;
	}
	
	public CornerSet getCornerSet (int pIndex)
	{
		if (pIndex < 0 || pIndex >= mCornerSets.length)
			throw new IllegalArgumentException ("index out of range");
		return mCornerSets [pIndex];
	}

	public AreaTypeEnum getType()
	{
		return mType;
	}
	
	public void setType(AreaTypeEnum pType)
	{
		mType = pType;
	}

	
	@Override
	public CornerSets join(CornerSets pOther) throws UnmarshallingException
	{
		// we can join corner sets only if the area type is equal.
		if (this.getType() != pOther.getType())
			return null;
		CornerSets s = new CornerSets ();
		s.joinOf(this, pOther);
		s.setType(this.getType());
		// Only pOther's corner sets are copied, and this collection's own sets are dropped. This
		// collection with 3 sets joined with another that has 2 gives 2.
		s.mCornerSets = Arrays.copyOf(pOther.getCornerSets(), pOther.getCornerSetCount());
		return s;
	}

	@Override
	public void unmarshal(Element pElement) throws UnmarshallingException
	{
		super.unmarshal(pElement);
		try
		{
			XMLUnmarshaller unmarshaller = new XMLUnmarshaller ();
			CornerSets.XML xml = unmarshaller.unmarshal (pElement, CornerSets.XML.class);
			// The check comes before any field is assigned, so a missing type leaves the
			// collection unchanged. The value is trimmed only afterwards, so a blank type such as
			// "  " passes here and reaches fromXML as "".
			if (xml.type == null || xml.type.isEmpty())
				throw new MissingRequiredAttributeException ("type");
			mCornerSets = xml.mCornerSets.toArray (new CornerSet [xml.mCornerSets.size()]);
			mType = AreaTypeEnum.fromXML(xml.type.trim());
		}
		catch (Exception e)
		{
			throw new UnmarshallingException(e);
		}
	}

	@Override
	public void processReferences(DesignStyleV2 pStyle) throws InvalidReferenceException
	{
		// nothing to do here.
	}
	
	@Root (name="__cornersets")
	public static class XML
	{
		@Attribute
		String type;
		
		@ElementList(entry="cornersets")
		List <CornerSet> mCornerSets;
	}
}
