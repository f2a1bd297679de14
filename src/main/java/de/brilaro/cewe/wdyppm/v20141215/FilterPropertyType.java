package de.brilaro.cewe.wdyppm.v20141215;

/**
 * The value type of a filter property.
 */
public enum FilterPropertyType {
    TInt, TFloat, TBool, TDouble, TString
}
