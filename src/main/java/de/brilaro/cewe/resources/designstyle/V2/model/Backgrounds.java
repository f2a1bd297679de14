/*
 * Reads a backgrounds element into an array of background id strings, which callers read by
 * position through a count and an index getter. unmarshal first runs the inherited list handling
 * on the element, then maps the same element onto the nested XML holder classes and copies each
 * entry's id attribute in document order. processReferences has no work here, so the ids stay
 * exactly as read.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

@Root(name="backgrounds")
public class Backgrounds extends IterableList implements CustomUnmarshalling
{
	/**
	 * Starts empty, so the count is 0 and every index gives null until unmarshal has run.
	 * unmarshal replaces the whole array.
	 */
	String [] mBackgroundIds = new String [0];

	public Backgrounds()
	{
		super();
	}
	
	public int getBackgroundCount()
	{
		return mBackgroundIds.length;
	}
	
	public String getBackgroundId (int index)
	{
		// An out-of-range index returns null instead of throwing.
		if (index < 0 || index >=mBackgroundIds.length)
			return null;
		return mBackgroundIds[index];
	}

	@Override
	public void unmarshal(Element pElement) throws UnmarshallingException
	{
		try
		{
			super.unmarshal(pElement);
			XMLUnmarshaller unmarshaller = new XMLUnmarshaller ();
			Backgrounds.XML xml = unmarshaller.unmarshal(pElement, Backgrounds.XML.class);
			ArrayList <String> backgroundIds = new ArrayList<String> ();
			for (Backgrounds.XML.Background b : xml.backgrounds)
			{
				backgroundIds.add(b.id);
			}
			mBackgroundIds = backgroundIds.toArray (new String [backgroundIds.size()]);
		}
		catch (Exception e)
		{
			// Any failure, including one from the inherited step, is wrapped into one exception
			// type. The array is assigned only as the last step, so a failed read keeps the old
			// ids.
			throw new UnmarshallingException(e);
		}
	}

	@Override
	public void processReferences(DesignStyleV2 pStyle)
	{
		// nothing to do
	}

	@Root(name="backgrounds")
	public static class XML
	{
		@Root(name="background")
		public static class Background
		{
			@Attribute
			String id;
		}

		@ElementList(entry="background")
		List <Background>	backgrounds;
	}

}
