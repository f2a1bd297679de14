/*
 * Binds a layout definition XML document to plain objects: the root holds a list of variant
 * strings and a pages element, whose page sets each carry a LayoutFilter and an ordered list of
 * pages, and each page names a layout and may carry its own LayoutFilter. The classes only hold
 * the parsed data and expose it through getters; the matching of a filter against a concrete page
 * is done by LayoutFilter.filterMatches.
 */
package de.brilaro.cewe.resources.designstyle;

import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.util.List;

@Root(name = "Layouts")
public class Layouts
{
    @Root(name = "variants")
    public static class Variants
    {

        /**
         * Returns the bound list itself, not a copy, so changes made through it alter this object.
         */
        public List<InnerElementString> getVariants()
        {
            return variants;
        }

        @ElementList(entry = "variant")
        List<InnerElementString> variants;
    }

    @Root(name = "Pages")
    public static class Pages
    {
        /**
         * Like the other list getters here, this hands out the field reference, so callers share
         * the list with this object.
         */
        public List<PageSet> getPageSets()
        {
            return pageSets;
        }

        @Root(name = "page_set")
        public static class PageSet
        {

            public List<Page> getPages()
            {
                return pages;
            }

            public LayoutFilter getFilter()
            {
                return filter;
            }

            @Root(name = "page")
            public static class Page
            {

                /**
                 * A missing layout element and one with empty text both give null, so callers need
                 * a single null check; any other text is returned unchanged, unlike LayoutFilter's
                 * getters, which lower-case their values.
                 */
                public String getLayout()
                {
                    if (layout == null)
                    {
                        return null;
                    }
                    if (layout.getValue().isEmpty())
                    {
                        return null;
                    }
                    return layout.getValue();
                }

                public LayoutFilter getFilter()
                {
                    return filter;
                }

                /**
                 * This specifies the layout that will be used.
                 */
                @Element(name = "layout")
                InnerElementString layout;

                /**
                 * Filters to specify more exact, which rules shall be applied to what pages. All given filters must match
                 * (boolean and).
                 */
                @Element(name = "filter")
                LayoutFilter filter;
            }

            /**
             * A page can carry a filter of its own next to the filter of its page set.
             */
            @ElementList(entry = "page")
            List<Page> pages;
            /**
             * Filters to specify more exact, which rules shall be applied to what pages. All given filters must match
             * (boolean and).
             */
            @Element(name = "filter")
            LayoutFilter filter;
        }

        @ElementList(entry = "page_set")
        List<PageSet> pageSets;
    }

    public Variants getVariants()
    {
        return variants;
    }

    public Pages getPages()
    {
        return pages;
    }

    @Element(name = "variants")
    Variants variants;
    @Element(name = "pages")
    Pages pages;
}
