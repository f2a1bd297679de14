/*
 * Stand-in for redstone.xmlrpc.XmlRpcSerializer of the Redstone XML-RPC library (not served by Maven
 * Central): writes a Java value as an XML-RPC <value> element.
 * Integer/Short/Byte as i4, Long as i8, Boolean, String, Double/Float as double, byte[] as base64,
 * Date as dateTime.iso8601 (line ends in text as character references, so a value stays on one line), Map (Properties) and any other object (a member per public field) as struct, Collection or array as array, null as nil.
 */
package redstone.xmlrpc;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class XmlRpcSerializer
{
	public void serialize(Object value, Writer writer) throws XmlRpcException, IOException
	{
		writer.write("<value>");
		if (value == null)
		{
			writer.write("<nil />");
		}
		else if (value instanceof String || value instanceof Character)
		{
			writer.write("<string>");
			writer.write(escape(value.toString()));
			writer.write("</string>");
		}
		else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
		{
			writer.write("<i4>" + value + "</i4>");
		}
		else if (value instanceof Long)
		{
			writer.write("<i8>" + value + "</i8>");
		}
		else if (value instanceof Boolean)
		{
			writer.write("<boolean>" + (((Boolean) value) ? "1" : "0") + "</boolean>");
		}
		else if (value instanceof Double || value instanceof Float)
		{
			writer.write("<double>" + value + "</double>");
		}
		else if (value instanceof byte[])
		{
			writer.write("<base64>");
			writer.write(Base64.getEncoder().encodeToString((byte[]) value));
			writer.write("</base64>");
		}
		else if (value instanceof Date)
		{
			writer.write("<dateTime.iso8601>");
			writer.write(new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").format((Date) value));
			writer.write("</dateTime.iso8601>");
		}
		else if (value instanceof Map)
		{
			writer.write("<struct>");
			for (Object o : ((Map) value).entrySet())
			{
				Map.Entry e = (Map.Entry) o;
				writer.write("<member><name>");
				writer.write(escape(String.valueOf(e.getKey())));
				writer.write("</name>");
				serialize(e.getValue(), writer);
				writer.write("</member>");
			}
			writer.write("</struct>");
		}
		else if (value instanceof Collection)
		{
			writer.write("<array><data>");
			for (Object o : (Collection) value)
				serialize(o, writer);
			writer.write("</data></array>");
		}
		else if (value.getClass().isArray())
		{
			writer.write("<array><data>");
			for (int i = 0; i < Array.getLength(value); i++)
				serialize(Array.get(value, i), writer);
			writer.write("</data></array>");
		}
		else
		{
			writer.write("<struct>");
			for (Field f : value.getClass().getFields())
			{
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				writer.write("<member><name>");
				writer.write(escape(f.getName()));
				writer.write("</name>");
				try
				{
					serialize(f.get(value), writer);
				}
				catch (IllegalAccessException e)
				{
					throw new XmlRpcException("Could not serialize value of type " + value.getClass().getName(), e);
				}
				writer.write("</member>");
			}
			writer.write("</struct>");
		}
		writer.write("</value>");
	}

	private static String escape(String s)
	{
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '&': b.append("&amp;"); break;
			case '"': b.append("&quot;"); break;
			case '\n': b.append("&#10;"); break;
			case '\r': b.append("&#13;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
