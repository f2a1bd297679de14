/*
 * Checks that every print in a property list has a distinct id. It returns false as soon as an id
 * repeats or the sorted set throws NullPointerException, and an empty list passes.
 */
package de.brilaro.cewe.prints.model.constraint;

import de.brilaro.cewe.prints.model.Print;
import de.brilaro.property.Predicate;
import de.brilaro.property.PropertiesContext;
import de.brilaro.property.PropertyList;

import java.util.Set;
import java.util.TreeSet;

public class UniquePrintId implements Predicate<Object, PropertyList<Print>> {

    public UniquePrintId() {
    }

    @Override
    public boolean apply(PropertiesContext propertiesContext, Object o, PropertyList<Print> printPropertyList) {
        try {
            // The TreeSet compares ids by their natural ordering, and add returns false on the
            // second occurrence of an id; e.g. ids 3, 7, 3 fail at the third print.
            Set<Object> set = new TreeSet<>();
            for (Print print : printPropertyList) {
                if (!set.add(print.id().get())) {
                    return false;
                }
            }
        } catch (NullPointerException e) {
            // a null id is rejected by the TreeSet
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "unique and non-null print-id";
    }

}
