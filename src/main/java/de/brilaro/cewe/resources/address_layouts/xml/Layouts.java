/*
 * Stores layouts by id, read from an XML stream, and resolves them. getLayout follows layoutID
 * redirects and falls back to a default Layouts set for unknown ids.
 */
package de.brilaro.cewe.resources.address_layouts.xml;

import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Layouts
{
	Map<String, Layout> layouts;

	public Layouts()
	{
		layouts = new TreeMap<String, Layout>();
	}

	/**
	 * An unknown id is looked up in def, with null as def's own default, so the fallback goes only
	 * one level deep. A found layout with layoutID set is resolved again by that id. For example,
	 * "de" with layoutID "std" returns layout "std", taken from this set or from def.
	 */
	public synchronized Layout getLayout(String id, Layouts def)
	{
		Layout l = layouts.get(id);
		if (l == null)
		{

			if (def != null)
			{
				return def.getLayout(id, null);
			}

			return null;
		}

		// do we have a redefinition?
		if (l.layoutID != null)
		{
			return getLayout(l.layoutID, def);
		}

		return l;
	}

	/**
	 * Only direct children of the root named layout are read, and each must have an id. A repeated
	 * id replaces the earlier layout, and later calls add to the existing map.
	 */
	public synchronized void readFromSteam(InputStream is) throws Exception
	{
		Document doc = XMLHelper.load(is);

		XMLUnmarshaller unmarshaller = new XMLUnmarshaller();
		for (Node cNode = doc.getDocumentElement().getFirstChild(); cNode != null; cNode = cNode.getNextSibling())
		{
			if (cNode.getNodeType() == Node.ELEMENT_NODE)
			{
				Element cElement = (Element) cNode;
				if (cElement.getTagName().equals("layout"))
				{
					Layout l = unmarshaller.unmarshal(cElement, Layout.class);

					if (l.id == null)
					{
						throw new IllegalStateException("found null id");
					}
					layouts.put(l.id, l);
				}
			}
		}
	}
}
