/*
 * Builds a tree of decoration definitions (masks, cliparts and photo areas) from XML through
 * custom unmarshalling, and finds such a definition in a download directory. unmarshal skips
 * wrapper elements whose tag starts with "decoration" and reads the first typed element into this
 * object: its rectangle, ratio and file. Each known-type child element then becomes a child
 * DecorationDef that links back to its parent. searchInDownloadDirectory walks the subdirectories
 * of a directory, tries the XML files it finds and returns the first one that unmarshals.
 */
package de.brilaro.cewe.resources.designstyle.V2.clipart;

import de.brilaro.cewe.wdyppm.v1.Rect;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

@Root(name = "decoration")
public class DecorationDef implements CustomUnmarshalling
{
    /**
     * Each constant pairs the XML tag it is read from with a design element type; PHOTOAREA has no
     * design element type.
     */
    public enum DecorationType
    {
        MASK("fading", "passepartout"),
        CLIPART("clipart", "clipart"),
        PHOTOAREA("fotoarea",null);

        String tag;
        String designElementType;

        DecorationType(String tag, String dtype)
        {
            this.tag = tag;
            designElementType = dtype;
        }

        /**
         * Linear, case-sensitive scan over all constants; null means the tag is no decoration
         * type, and unmarshal uses this null as its test for known tags.
         */
        static DecorationType fromTag(String s)
        {
            for (DecorationType decorationType : values())
            {
                if (decorationType.tag.equals(s))
                {
                    return decorationType;
                }
            }
            return null;
        }

        String getDesignElementType()
        {
            return designElementType;
        }
    }

    /**
     * Set only for definitions created as children in unmarshal; a top-level definition keeps
     * null.
     */
    private DecorationDef   parent;
    /**
     * Starts as an empty list so findByType and unmarshal can iterate and add without a null
     * check.
     */
    private List<DecorationDef> children = new ArrayList<>();
    private DecorationType type;
    private Rect relativeRect;
    /**
     * Stays 0 when the ratio attribute is missing or empty.
     */
    private float ratio;
    /**
     * Stays null when the file attribute is missing or empty, which unmarshal accepts only for
     * photo areas.
     */
    private String file;

    public DecorationDef getParent()
    {
        return parent;
    }

    public void setParent(DecorationDef parent)
    {
        this.parent = parent;
    }

    public List<DecorationDef> getChildren()
    {
        return children;
    }

    public void setChildren(List<DecorationDef> children)
    {
        this.children = children;
    }

    public DecorationType getType()
    {
        return type;
    }

    public void setType(DecorationType type)
    {
        this.type = type;
    }

    public Rect getRelativeRect()
    {
        return relativeRect;
    }

    public void setRelativeRect(Rect relativeRect)
    {
        this.relativeRect = relativeRect;
    }

    public float getRatio()
    {
        return ratio;
    }

    public void setRatio(float ratio)
    {
        this.ratio = ratio;
    }

    public String getFile()
    {
        return file;
    }

    public void setFile(String file)
    {
        this.file = file;
    }

    /**
     * Delegates to the enum, so it yields null for a photo area; type is filled in by unmarshal.
     */
    public String getDesignElementType()
    {
        return type.getDesignElementType();
    }

    /**
     * Returns the own relative rectangle; the rectangles of the parents are not accumulated.
     * @return the relative rectangle
     */
    public Rect computeAbsoluteRelativeRect()
    {
        return relativeRect;
    }

    /**
     * Depth-first pre-order search for any type despite the parameter name: this node is checked
     * before its children, the children in list order, and the first hit wins.
     */
    public DecorationDef findByType(DecorationType photoarea)
    {
        if (type == photoarea)
        {
            return this;
        }

        for (DecorationDef decorationDef : children)
        {
            DecorationDef searchRet = decorationDef.findByType(photoarea);
            if (searchRet != null)
            {
                return searchRet;
            }
        }
        return null;
    }

    /**
     * DOM getAttribute gives an empty string for an absent attribute, so each value falls back to
     * a default: width and height 1, x and y 0, which gives the unit rectangle at the origin.
     */
    protected static Rect tryParseRect(Element element) throws UnmarshallingException
    {
        try
        {
            String w = element.getAttribute("width").trim();
            String h = element.getAttribute("height").trim();
            String x = element.getAttribute("x").trim();
            String y = element.getAttribute("y").trim();

            float width = 1;
            float height = 1;
            float fx = 0;
            float fy = 0;
            if (!w.isEmpty())
            {
                width = Float.parseFloat(w);
            }
            if (!h.isEmpty())
            {
                height = Float.parseFloat(h);
            }
            if (!x.isEmpty())
            {
                fx = Float.parseFloat(x);
            }
            if (!y.isEmpty())
            {
                fy = Float.parseFloat(y);
            }

            // Width and height are turned into far edges, e.g. x=0.1 and width=0.5 give 0.1 and
            // 0.6 for the horizontal coordinates.
            return new Rect(fx, fy, fx+width, fy+height);
        } catch (Exception e)
        {
            throw new UnmarshallingException(e);
        }
    }

    /**
     * Plain checked exception with the four usual constructors, thrown by
     * searchInDownloadDirectory.
     */
    static public class LoadException extends Exception
    {
        public LoadException()
        {
            super();
        }

        public LoadException(String message)
        {
            super(message);
        }

        public LoadException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public LoadException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * Helper method to scan for a suitable single decoration definition within a download directory.
     * It loads the XML files of each sub directory one by one; files that cannot be parsed as XML are skipped,
     * a parsed file that is no valid definition aborts the search.
     * @param ds the data source
     * @param dirOfDownloadJob the download directory to scan
     * @return the first valid definition or null if none was found
     * @throws LoadException if the directory cannot be listed or a definition is invalid
     */
    public static DecorationDef searchInDownloadDirectory(DSHandle ds, Id dirOfDownloadJob)
            throws LoadException
    {
        // Only a failure to list the top directory aborts at once; a subdirectory that cannot be
        // listed is skipped below.
        Result<List<DTO>, DSErr> chapters = DS.list(ds, dirOfDownloadJob);
        if (chapters.hasErr())
        {
            throw new LoadException(chapters.getErr().asException());
        }

        for (DTO chapter : chapters.get())
        {
            // Each entry of the top directory is treated as a subdirectory and listed by its id.
            Result<List<DTO>, DSErr> listRet = DS.list(ds, chapter.get(DTId.class).get());
            if (listRet.hasErr())
            {
                continue;
            }
            for (DTO dt : listRet.get())
            {
                Id id = dt.get(DTId.class).get();
                // Only the last id segment is checked, case-insensitively, so both "a.xml" and
                // "A.XML" are tried.
                if (id.getSegment(id.getSegmentCount()-1).toLowerCase().endsWith(".xml"))
                {
                    // The lambda cannot assign a local variable, so this mutable flag records
                    // whether the failure came from XML parsing rather than from unmarshalling.
                    RefBoolean failed = new RefBoolean(false);
                    Result<DecorationDef, DSErr> readRet = DS.read(ds, id, in -> {
                        Document doc;
                        try
                        {
                            doc = XMLHelper.load(in);
                        } catch (Exception e)
                        {
                            failed.set(true);
                            return Result.err(DSErr.auto(e));
                        }
                        try
                        {
                            return Result
                                    .ok(new XMLUnmarshaller().unmarshal(doc.getDocumentElement(), DecorationDef.class));
                        } catch (Exception e)
                        {
                            return Result.err(DSErr.auto(e));
                        }
                    });

                    // A file that is not well-formed XML is skipped; any other error, for which
                    // the flag is still false, aborts the whole search with a LoadException.
                    if (readRet.hasErr())
                    {
                        if (!failed.get())
                        {
                            throw new LoadException("invalid definition" , readRet.getErr().asException());
                        }
                        //continue seeking for definitions
                    } else
                    {
                        //we probably found it
                        DecorationDef definition = readRet.get();

                        // Files are tried in listing order, so the first one that unmarshals wins
                        // and the remaining files are not read.
                        return definition;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void unmarshal(Element element) throws UnmarshallingException
    {
        // Wrapper elements whose tag starts with "decoration" carry no data of their own; the
        // first element child that is another wrapper or a known type is read into this same
        // object.
        if (element.getTagName().startsWith("decoration"))
        {
            //descend into the first decoration or known decoration type child
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element child = (Element) n;
                    if (child.getTagName().startsWith("decoration")|| DecorationType
                            .fromTag(child.getTagName()) != null)
                    {
                        // The return is needed because the recursive call has already read the
                        // rectangle, attributes and children of the nested element; going on would
                        // read the wrapper's attributes over them.
                        unmarshal(child);
                        return;
                    }
                }
            }
            // A wrapper without any suitable element child cannot yield a definition.
            throw new UnmarshallingException("no matching child found "+type);
        } else
        {
            // For a typed element the tag alone decides the type; an unknown tag is rejected here.
            type = DecorationType.fromTag(element.getTagName());
            if (type == null)
            {
                throw new UnmarshallingException("Unknown decoration type " + element.getTagName());
            }
        }

        // Rectangle, ratio and file come from the attributes of the typed element itself.
        relativeRect = tryParseRect(element);
        try
        {
            String r = element.getAttribute("ratio").trim();
            if (!r.isEmpty())
            {
                ratio = Float.parseFloat(r);
            }

            r = element.getAttribute("file").trim();
            if (!r.isEmpty())
            {
                file = r;
            }

        } catch (Exception e)
        {
            throw new UnmarshallingException(e);
        }

        // Every type except PHOTOAREA needs a file, so a fading or clipart element without a
        // non-empty file attribute fails.
        if (type != DecorationType.PHOTOAREA && file == null)
        {
            throw new UnmarshallingException(type + " but no file given!");
        }

        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element child = (Element) n;
                // Only elements with a known type tag become children; wrapper elements nested
                // here are ignored, and other children keep their document order.
                if (DecorationType.fromTag(child.getTagName()) != null)
                {
                    try
                    {
                        // Each child is read by a fresh XMLUnmarshaller as a full DecorationDef,
                        // so its own children are collected too before its parent link is set.
                        DecorationDef res = new XMLUnmarshaller().unmarshal(child, DecorationDef.class);
                        //set parent link
                        res.setParent(this);
                        children.add(res);
                    } catch (Exception e)
                    {
                        throw new UnmarshallingException(e);
                    }
                }
            }
        }


    }
};
