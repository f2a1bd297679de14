/*
 * Declares the stored properties of one print entry: which article, which image resource, its
 * placement, its width, its quantity and an id for addressing it in a reorderable list.
 */
package de.brilaro.cewe.prints.model;

import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.prints.model.constraint.PrintArticle;
import de.brilaro.property.DefineInteger;
import de.brilaro.property.Documentation;
import de.brilaro.property.Postcondition;
import de.brilaro.property.Property;

import std.ArrayFloat;
import std.datasource.abstractions.dao.Id;

public interface Print {

    /**
     * The article id of the print
     */
    @Postcondition(PrintArticle.class)
    Property<String> articleId();

    /**
     * The data source id of the image to print; on the order side it is resolved to a local file
     * before scaling.
     */
    @Postcondition(PrintArticle.class)
    Property<Id> resource();

    /**
     * Not used yet. It describes position and scaling the resource.
     */
    @Postcondition(PrintArticle.class)
    Property<ArrayFloat> matrix();

    /**
     * The calculated width of the print
     */
    @Postcondition(PrintArticle.class)
    Property<Scalar<Scalar.UnitLength>> width();

    /**
     * When ordering, the producer multiplies this value by its own count.
     */
    @DefineInteger(1)
    @Documentation("Each print can not only get ordered one time at once but also multiple times.")
    Property<Integer> quantity();

    @Documentation("Each print entry can refer to a unique id. It should be used, when " +
            "you need to address a specific item in a list where the order may change.")
    Property<Long> id();
}
