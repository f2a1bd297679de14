/*
 * Parses non-negative length attributes from XML text, truncating to whole numbers and using a
 * default when the text is absent.
 */
package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.InvalidLengthException;

public class PositiveLength {
	
	public static float fromXML(String lengthStr) throws InvalidLengthException{
		try {
			float tempFloat=Float.parseFloat(lengthStr);
			if(tempFloat<0){
				throw new InvalidLengthException(lengthStr);
			}
			// Truncates the fraction, so "2.7" yields 2.0; negatives such as "-0.5" are rejected
			// before this point.
			return (int)tempFloat;
		} catch(NumberFormatException e) {
			throw new InvalidLengthException(lengthStr,e);
		}
	}
	
	public static float fromXML(String lengthStr, int defaultVal) throws InvalidLengthException{
		// Only null or empty text takes the default; whitespace-only text is parsed and fails with
		// InvalidLengthException.
		if(lengthStr!=null && !lengthStr.isEmpty()){
			return fromXML(lengthStr);
		} else {
			return defaultVal;
		}
	}
}
