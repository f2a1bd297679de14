/*
 * Holds one calendar style as bound from a style XML element: the item entries, the paper size
 * from the size_paper attribute and a filters element, with value-based equality and hashing over
 * exactly these three fields.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.cewe.resources.Item;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "style")
public class StyleCalendar implements Serializable
{

    public List<Item> getStyles()
    {
        return styles;
    }

    public void setStyles(List<Item> styles)
    {
        this.styles = styles;
    }

    public String getSizePaper()
    {
        return sizePaper;
    }

    public void setSizePaper(String sizePaper)
    {
        this.sizePaper = sizePaper;
    }

    public Filters getFilters()
    {
        return filters;
    }

    public void setFilters(Filters filters)
    {
        this.filters = filters;
    }

    /**
     * The setters store the given references directly; a list passed to setStyles is kept, not
     * copied, so later changes to it show up here and in equals and hashCode.
     */
    @ElementList(entry = "item")
    private List<Item>   styles;
    @Attribute(name = "size_paper")
    private String       sizePaper;
    @Element(name = "filters")
    private Filters      filters;

    /**
     * Mixes the three fields in the same order that equals checks them, with 31 as the multiplier
     * and 0 for a null field, so equal instances always hash alike; with all fields null the
     * result is 31*(31*(31*1+0)+0)+0 = 29791.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((filters == null) ? 0 : filters.hashCode());
        result = prime * result + ((sizePaper == null) ? 0 : sizePaper.hashCode());
        result = prime * result + ((styles == null) ? 0 : styles.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes instead of using instanceof means an instance of a subclass
        // never equals a plain StyleCalendar, which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        StyleCalendar other = (StyleCalendar) obj;
        // Each field is compared null-safely: two nulls count as equal, while a null and a
        // non-null value do not.
        if (filters == null)
        {
            if (other.filters != null)
                return false;
        } else if (!filters.equals(other.filters))
            return false;
        if (sizePaper == null)
        {
            if (other.sizePaper != null)
                return false;
        } else if (!sizePaper.equals(other.sizePaper))
            return false;
        if (styles == null)
        {
            if (other.styles != null)
                return false;
        } else if (!styles.equals(other.styles))
            return false;
        return true;
    }

}
