package de.brilaro.cewe.resources.designstyle;

import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.InnerElementString;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "filter")
public class LayoutFilter
{
    /**
     * filter:    The type of the page.
     *            Allowed values: all (default), normalpage, normalpages, cover, spine, fullcover
     */
    @Element(name = "pagetype")
    InnerElementString pagetype;
    /**
     * filter:    The number of the page in the Project.
     *            It is possible to use single numbers, ranges with a minus as the separator,
     *            several entries can be given by separating them by a comma.
     *            Additionally, the numbers can be replaced by the keywords first or last, this saves work in recurrent patterns.
     */
    @Element(name = "number")
    InnerElementString number;
    /**
     * filter:    Matches the orientation category of the document's article.
     *            Allowed values: (default), portrait, landscape, quadratic
     */
    @Element(name = "orientation")
    InnerElementString orientation;
    /**
     * filter:    The alignment on the page.
     *            Allowed values: (default), left, right, center
     */
    @Element(name = "intendetAlignment")
    InnerElementString alignment;

    /**
     * Maps a missing element or an empty value to null, which callers read as "filter not set".
     * Other values are lowercased, so all keyword comparisons below ignore case.
     */
    protected String strOrZero(InnerElementString str)
    {
        if (str == null)
        {
            return null;
        }
        if (str.getValue().isEmpty())
        {
            return null;
        }
        return str.getValue().toLowerCase();
    }

    public String getOrientation()
    {
        return strOrZero(orientation);
    }

    public String getPagetype()
    {
        return strOrZero(pagetype);
    }

    public String getNumber()
    {
        return strOrZero(number);
    }

    public String getAlignment()
    {
        return strOrZero(alignment);
    }

    /**
     * Resolves this filter configuration against a concrete page in the document constellation.
     *
     * @param document the document context
     * @param groupId  the current page in the documents
     * @param alignment the preferred alignment on the page
     * @return if the filter rules matches with the groupId and the document
     * @throws EntityNotFoundException if the underlying data source misses an article entity
     */
    public boolean filterMatches(CWResources resources, ProjectDocument document, GroupId groupId, DesignStyle.Alignment alignment) throws
            EntityNotFoundException
    {
        // The checks run in order and the first mismatch returns false. An unrecognised keyword
        // throws RuntimeException instead of returning false, so a typo in the filter fails
        // loudly.
        String orientationFilter = getOrientation();
        if (orientationFilter != null)
        {
            ArticleCategory category;
            if (orientationFilter.equals("portrait"))
            {
                category = ArticleCategory.Portrait;
            } else if (orientationFilter.equals("landscape"))
            {
                category = ArticleCategory.Landscape;
            } else if (orientationFilter.equals("quadratic"))
            {
                category = ArticleCategory.Quadratic;
            } else
            {
                throw new RuntimeException("Unknown orientation-filter: " + orientationFilter);
            }

            // The article may belong to several categories. The filter passes if the requested
            // category is among them.
            if (!resources.getArticleProvider().getArticleCategories(document.getArticleIdAsInt()).contains(category))
            {
                //article does not match
                return false;
            }
        }

        String pagetype = getPagetype();
        // Both an unset pagetype and "all" skip this check.
        if (pagetype != null && !pagetype.equals("all"))
        {
            //all is fast
            if (pagetype.equals("cover") || pagetype.equals("fullcover"))
            {
                if (groupId != GroupId.Cover)
                {
                    return false;
                }
            } else if (pagetype.equals("normalpage") || pagetype.equals("normalpages"))
            {
                if (groupId == GroupId.Cover)
                {
                    return false;
                }
            } else if (pagetype.equals("spine"))
            {
                // The spine has no group of its own. It is the cover group seen with CENTER
                // alignment, so "spine" needs both.
                if (!(groupId == GroupId.Cover && alignment == DesignStyle.Alignment.CENTER))
                {
                    return false;
                }
            } else
            {
                throw new RuntimeException("unknown pagetype-filter: " + pagetype);
            }
        }

        String alignmentFilter = getAlignment();
        if (alignmentFilter != null)
        {
            if (alignmentFilter.equals("left"))
            {
                if (alignment != DesignStyle.Alignment.LEFT)
                {
                    return false;
                }
            } else if (alignmentFilter.equals("right"))
            {
                if (alignment != DesignStyle.Alignment.RIGHT)
                {
                    return false;
                }
            } else if (alignmentFilter.equals("center"))
            {
                if (alignment != DesignStyle.Alignment.CENTER)
                {
                    return false;
                }
            } else
            {
                throw new RuntimeException("unknown alignment-filter: " + alignmentFilter);
            }
        }

        // Only a set number filter reaches the parser. strOrZero has already turned an empty value
        // into null.
        String numberFilter = getNumber();
        if (numberFilter != null)
        {
            if (!groupIdMatches(document, groupId, alignment, numberFilter))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Computes the ordinal index of the given group id and alignment as can be compared to the page-filter
     * and checks it against the comma separated numbers and ranges of the filter.
     *
     * @param documents the document context
     * @param groupId   the current page group
     * @param alignment the alignment on the page
     * @param numberFilter the filter, input
     * @return true if the filters matches, false otherwise
     */
    static boolean groupIdMatches(ProjectDocument documents, GroupId groupId, DesignStyle.Alignment alignment, String numberFilter)
    {
        String[] numbers = splitAndTrim(numberFilter, ",");
        //converts the logical page number and the alignment into the index compared against the filter:
        //the cover takes 0..2 by alignment, logical page 1 is 3, further pages take two indices each from 4 on
        int idx = groupId.getLogicalPageNumber();
        // Worked numbers: cover with alignment ordinal 1 gives 1. Logical page 1 always gives 3.
        // Logical page 3 gives 4 + 1*2 + ordinal/2, so 6 for ordinals 0 and 1 and 7 for ordinal 2.
        if (idx == 0)
        {
            idx = idx + alignment.ordinal();
        } else if (idx == 1)
        {
            idx = 3;
        } else
        {
            idx = 4 + (idx - 2) * 2 + (alignment.ordinal() / 2);
        }
        for (String nr : numbers)
        {
            // String.split drops trailing empty strings, so "5-" yields one part. This is why the
            // open-ended cases are told apart by the raw text of nr, not by the part count.
            String[] rng = splitAndTrim(nr, "-");
            Integer a, b;
            if (rng.length < 2 || nr.startsWith("-"))
            {
                if (nr.startsWith("-"))
                {
                    //in case of "-5" we expect (later) -maxInt <= idx <= -5

                    a = Integer.MIN_VALUE;
                    if (rng.length > 0)
                    {
                        nr = rng[rng.length - 1];
                        b = pageNumberConstant(nr);
                    } else
                    {
                        b = Integer.MAX_VALUE;
                    }

                } else if (nr.endsWith("-"))
                {
                    //in case of "5-" we expect (later) 5 <= idx <= highInt

                    if (rng.length == 1)
                    {
                        nr = rng[0];
                        a = pageNumberConstant(nr);
                    } else
                    {
                        a = Integer.MIN_VALUE;
                    }
                    b = Integer.MAX_VALUE;
                } else
                {
                    //in case of "5" we expect (later) 5 <= idx <= 5
                    nr = rng[0];
                    a = pageNumberConstant(nr);
                    b = a;

                }
            } else
            {
                // in case of 0-5 we expect (later) 0<=idx<=5
                a = pageNumberConstant(rng[0]);
                b = pageNumberConstant(rng[1]);
            }
            // Bounds are inclusive, so "3-5" matches indices 3, 4 and 5. "first" and "last" become
            // Integer.MIN_VALUE and MAX_VALUE and act as open ends.
            if (a <= idx && idx <= b)
            {
                return true;
            }
        }

        // No comma-separated entry covered the index.
        return false;
    }

    /**
     * Resolves the keywords first and last, otherwise parses the decimal page number.
     */
    static Integer pageNumberConstant(String src)
    {
        // Keywords are compared in lower case, which strOrZero has already applied. Any other text
        // goes to Integer.parseInt, whose NumberFormatException is not caught here.
        if (src.equals("last"))
        {
            return Integer.MAX_VALUE;
        } else if (src.equals("first"))
        {
            return Integer.MIN_VALUE;
        }
        return Integer.parseInt(src, 10);
    }

    /**
     * Splits the input by the given separator and trims each part.
     * @return a trimmed array of input, mostly containing the same amount of entries like String.split
     */
    static String[] splitAndTrim(String src, String sep)
    {
        // The separator is a regular expression. "," and "-" carry no special meaning there, so
        // they split literally.
        String[] numbers = src.split(sep);
        for (int i = 0; i < numbers.length; ++i)
        {
            numbers[i] = numbers[i].trim();
        }
        return numbers;
    }
};
