package de.brilaro.cewe.resources.designstyle.V2.model;

import de.brilaro.cewe.resources.designstyle.V2.exceptions.UnknownEnumException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Resolves values of enums implementing IXMLEnum from their xml strings, using reflection to reach
 * each enum's generated values() method.
 */
public class XMLEnum {


    /**
     * Attempts to parse the string to the given enum, by comparing it with the xml string of each enum constant.
     *
     *
     * @param xml       the xml value
     * @param enumClass the enum class
     * @param <T>       helper for type
     * @return an enum instance
     */
    public static <T extends IXMLEnum> T fromXml( String xml, Class<T> enumClass ) throws UnknownEnumException {
        try {
            // Only enums declare a static values() method, so any other class implementing
            // IXMLEnum ends here as a RuntimeException.
            Method m = enumClass.getDeclaredMethod( "values" );
            // values() is static, so the receiver passed to invoke is ignored.
            for( IXMLEnum t : (T[]) m.invoke( enumClass ) ) {
                // The first constant whose xml string matches wins. A null xml never matches
                // because equals(null) is false.
                if( t.xmlString().equals( xml ) ) {
                    return (T) t;
                }
            }

            // The message is the enum class name, a dot, then the unmatched xml value.
            throw new UnknownEnumException( String.format( "%s.%s", enumClass.getName(), xml ) );
        }
        catch( IllegalAccessException | InvocationTargetException | NoSuchMethodException e ) {
            throw new RuntimeException( e );
        }
    }

    /**
     * Like the overload above, but returns def when nothing matches, including for a null xml.
     */
    public static <T extends IXMLEnum> T fromXml( String xml, Class<T> enumClass, T def ) throws UnknownEnumException {
        try {
            Method m = enumClass.getDeclaredMethod( "values" );
            for( IXMLEnum t : (T[]) m.invoke( enumClass ) ) {
                if( t.xmlString().equals( xml ) ) {
                    return (T) t;
                }
            }

            return def;
        }
        catch( IllegalAccessException | InvocationTargetException | NoSuchMethodException e ) {
            throw new RuntimeException( e );
        }
    }


    /**
     * the interface for an enum
     */
    interface IXMLEnum {
        /**
         * the string, used for this enum
         * @return the xml string of this enum
         */
        String xmlString();
    }

}
