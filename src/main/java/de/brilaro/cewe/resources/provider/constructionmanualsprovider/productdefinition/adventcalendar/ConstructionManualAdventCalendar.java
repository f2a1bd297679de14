package de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.adventcalendar;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

/**
 * Manual of an advent calendar.
 */
@Root(name = "manual")
public class ConstructionManualAdventCalendar extends de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.BaseManual {
    @ElementList(entry = "layout")
    private List<de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Layout> layouts;

    public List<de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Layout> getLayouts() {
        return layouts;
    }

    public void setLayouts(List<de.brilaro.cewe.resources.provider.constructionmanualsprovider.productdefinition.Layout> layouts) {
        this.layouts = layouts;
    }

}
