package de.brilaro.cewe.prints.model;

import de.brilaro.cewe.prints.model.constraint.UniquePrintId;
import de.brilaro.property.Postcondition;
import de.brilaro.property.Property;
import de.brilaro.property.PropertyList;

/**
 * The model of a prints project: the prints (each id once) and the file picker state of its last
 * use.
 */
public interface PrintCollection {

    @Postcondition(UniquePrintId.class)
    PropertyList<Print> prints();

    Property<LastUsedSettings> lastUsedSettings();
}
