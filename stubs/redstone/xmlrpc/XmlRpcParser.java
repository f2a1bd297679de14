/*
 * Stand-in for redstone.xmlrpc.XmlRpcParser of the Redstone XML-RPC library (not served by Maven
 * Central): a SAX handler that turns every top-level XML-RPC <value> of a document into a Java
 * object and hands it to handleParsedValue. Reads i4/int/i8, boolean, string, double, base64,
 * dateTime.iso8601, struct (as HashMap), array (as ArrayList) and nil; a value without a type
 * element is a string.
 */
package redstone.xmlrpc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlRpcParser extends DefaultHandler
{
	/** Open containers (List or Map) and, for struct members, the pending member names. */
	private final Deque<Object> containers = new ArrayDeque<Object>();
	private final Deque<String> memberNames = new ArrayDeque<String>();
	private final StringBuilder text = new StringBuilder();
	private boolean inValue;
	private boolean valueTyped;

	protected abstract void handleParsedValue(Object value);

	public void parse(InputStream is) throws XmlRpcException
	{
		try
		{
			BufferedInputStream in = new BufferedInputStream(is);
			// Text before the declaration (a line end left over from the previous message) is skipped.
			in.mark(1);
			int c;
			while ((c = in.read()) != -1 && Character.isWhitespace(c))
				in.mark(1);
			in.reset();

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(in), this);
		}
		catch (IOException e)
		{
			throw new XmlRpcException("Could not read XML-RPC document: " + e.getMessage(), e);
		}
		catch (Exception e)
		{
			throw new XmlRpcException("Could not parse XML-RPC document: " + e.getMessage(), e);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		String name = localName.isEmpty() ? qName : localName;
		text.setLength(0);
		if (name.equals("value"))
		{
			inValue = true;
			valueTyped = false;
		}
		else if (name.equals("struct"))
		{
			containers.push(new HashMap<Object, Object>());
			inValue = false;
		}
		else if (name.equals("array"))
		{
			containers.push(new ArrayList<Object>());
			inValue = false;
		}
		else if (inValue)
		{
			valueTyped = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		String name = localName.isEmpty() ? qName : localName;
		String s = text.toString();
		switch (name)
		{
		case "i4":
		case "int":
			complete(Integer.valueOf(s.trim()));
			break;
		case "i8":
			complete(Long.valueOf(s.trim()));
			break;
		case "boolean":
			complete(s.trim().equals("1") || s.trim().equalsIgnoreCase("true"));
			break;
		case "double":
			complete(Double.valueOf(s.trim()));
			break;
		case "string":
			complete(s);
			break;
		case "base64":
			complete(Base64.getMimeDecoder().decode(s.trim()));
			break;
		case "nil":
			complete(null);
			break;
		case "dateTime.iso8601":
			try
			{
				complete(new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").parse(s.trim()));
			}
			catch (java.text.ParseException e)
			{
				throw new XmlRpcException("Bad date " + s, e);
			}
			break;
		case "name":
			memberNames.push(s);
			break;
		case "struct":
		case "array":
			complete(containers.pop());
			break;
		case "value":
			if (inValue && !valueTyped)
				complete(s);
			break;
		default:
			break;
		}
		text.setLength(0);
	}

	private void complete(Object value)
	{
		inValue = false;
		valueTyped = true;
		Object parent = containers.peek();
		if (parent instanceof List)
			((List<Object>) parent).add(value);
		else if (parent instanceof Map)
			((Map<Object, Object>) parent).put(memberNames.isEmpty() ? "" : memberNames.pop(), value);
		else
			handleParsedValue(value);
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		text.append(ch, start, length);
	}
}
