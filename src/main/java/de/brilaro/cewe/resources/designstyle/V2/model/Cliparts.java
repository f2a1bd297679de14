/*
 * Holds an ordered array of clipart design elements. It is filled from clipart child entries at
 * unmarshal time or, for BY_NAME sets, by resolving name references against the whole style in
 * processReferences. Callers read elements by index, search them by name, or collect the distinct
 * design element ids the collection needs.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidReferenceException;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

@Root(name="cliparts")
public class Cliparts extends IterableList
{
	/**
	 * Starts empty, and every assignment in this class stores a non-null array, so the count is
	 * always defined.
	 */
	DesignElement [] mCliparts = new DesignElement [0];

	public Cliparts()
	{
		super();
	}
	
	public DesignElement [] getCliparts()
	{
		return mCliparts;
	}
	
	public int getClipartCount ()
	{
		return mCliparts.length;
	}
	
	public DesignElement getClipart (int pIndex)
	{
		// Unlike a lookup that returns null, an out-of-range index throws here.
		if (pIndex < 0 || pIndex >= mCliparts.length)
			throw new IllegalArgumentException ("index out of range");
		return mCliparts [pIndex];
	}
	
	/**
	 * Returns the list of design element ids required to realize all cliparts in this collection.
	 * @return A string array with design element ids. May be empty, but not null.
	 */
	public String [] gatherRequiredCliparts ()
	{
		DesignElement[] cliparts = getCliparts();
		if (cliparts == null)
			return new String [0];
		
		ArrayList <String> clipartList = new ArrayList <String>();
		
		for (DesignElement cl : cliparts)
		{
			String clid = cl.getDesignElementId();
			// Ids are kept in first-seen order without duplicates. Elements with ids A, B, A give
			// [A, B]. The contains check scans the list, so the cost grows with the square of the
			// count.
			if (!clipartList.contains(clid))
				clipartList.add(clid);
		}
		
		return clipartList.toArray(new String [clipartList.size()]);
	}

	@Override
	public void unmarshal(Element pElement) throws UnmarshallingException
	{
		super.unmarshal(pElement);
		try
		{
			XMLUnmarshaller unmarshaller = new XMLUnmarshaller ();
			Cliparts.XML xml = unmarshaller.unmarshal(pElement, Cliparts.XML.class);
			List <DesignElement> cliparts = unmarshallList(unmarshaller, pElement, "clipart", DesignElement.class);
			// A missing or empty clipart list becomes an empty array, so getClipartCount returns 0
			// instead of failing.
			if (cliparts == null || cliparts.isEmpty())
			{
				mCliparts = new DesignElement [0];
			}
			else
			{
				mCliparts = cliparts.toArray(new DesignElement [cliparts.size()]);
			}
		}
		catch (Exception e)
		{
			throw new UnmarshallingException(e);
		}
	}
	
	public DesignElement findClipart(String pName)
	{
		if (mCliparts != null)
		{
			for (DesignElement c : mCliparts)
			{
				if (pName.equals(c.getName()))
					return c;
			}
		}
		return null;
	}
	
	@Override
	public void processReferences(DesignStyleV2 pStyle) throws InvalidReferenceException
	{
		if (getApply() == ApplyEnum.BY_NAME)
		{
			ArrayList <DesignElement> cliparts = new ArrayList <DesignElement> (16);
			for (String nameRef : this.mNameReferences)
			{
				// Each name is resolved against the whole style, in reference order. The first
				// unknown name throws before mCliparts is reassigned, so the previous array stays
				// in place.
				DesignElement c = pStyle.findClipart(nameRef);
				if (c == null)
					throw new InvalidReferenceException ("clipart " + nameRef);
				cliparts.add (c);
			}
			mCliparts = cliparts.toArray(new DesignElement [cliparts.size()]);
		}
	}

	@Root (name="__cliparts")
	public static class XML {}
}
