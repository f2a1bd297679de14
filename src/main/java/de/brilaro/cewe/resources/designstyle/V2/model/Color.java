package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.MalformedColorException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Color
{
	int color;
	
	public Color()
	{
		super();
	}
	
	public Color (int value)
	{
		super();
		color = value;
	}
	
	public Color (String pValue) throws MalformedColorException
	{
		super();
		color = parseColor(pValue);
	}

	public int getColor()
	{
		return color;
	}
	
	public void setColor(int pColor)
	{
		this.color = pColor;
	}

	// numbers are: rgb or rgb,alpha
	private static Pattern sColorPattern = Pattern.compile("#([0-9a-fA-F]{6})(,([0-9a-fA-F][0-9a-fA-F]?))?");
	
	/**
	 * Parses a color from a hex including extended alpha info.
	 * may look like "#ff00ff,ff". This parses #ff00ff with 100% alpha. 
	 * Any ill-formed string will cause a MalformedColorException
	 * 
	 * @param pColor
	 * @return 32 bit intrepreted as ARGB8888
	 * @throws MalformedColorException
	 */
	public static int parseColor(String pColor) throws MalformedColorException
	{
		Matcher matcher = sColorPattern.matcher(pColor);
		if (!matcher.matches())
		{
			throw new MalformedColorException (pColor);
		}
		
		String rgb = matcher.group(1);
		// The pattern always has three groups, so a is null exactly when no alpha part was given.
		String a = (matcher.groupCount() >= 3 ? matcher.group(3) : null);
		
		// Six hex digits fit in 24 bits, leaving the top byte for alpha. For example, "#ff00ff"
		// gives 0xffff00ff.
		int rgbValue = (int) Long.parseLong(rgb, 16);
		int color;
		if (a == null)
		{
			// no alpha given: fully opaque
			color = rgbValue | 0xff000000;
		}
		else
		{
			int aValue = Integer.parseInt(a, 16);
			// For example, "#112233,80" gives 0x80112233. A single alpha digit becomes the low
			// nibble, so ",f" is 0x0f, not 0xff.
			color = rgbValue | (aValue << 24);
		}
		return color;		
	}
	
	public static Color fromXML (String pXmlString) throws MalformedColorException
	{
		return new Color (pXmlString);
	}
	
	
	public static Color fromXML (String pXmlString, String pDefault) throws MalformedColorException
	{
		if (pXmlString == null || pXmlString.isEmpty())
			return fromXML (pDefault);
		return fromXML(pXmlString);
	}
}
