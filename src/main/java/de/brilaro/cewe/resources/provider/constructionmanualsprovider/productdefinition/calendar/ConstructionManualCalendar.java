package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.calendar;

import de.brilaro.xml.serializer.reflection.Root;


/**
 * Manual of a calendar.
 */
@Root(name = "manual")
public class ConstructionManualCalendar extends de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual {
}
