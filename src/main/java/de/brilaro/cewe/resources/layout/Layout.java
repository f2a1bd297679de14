/*
 * Models a page layout read from a DOM element: its size, a mirroring mode, an optional
 * calendarium and four lists of Area objects split by tag name. unmarshal fills every field in one
 * pass over the element's direct children and gives areas without a sequence a running number.
 * getAreasZSorted then merges the four lists into one list ordered by that sequence.
 * getAreasZSorted, equals and hashCode lock on the instance while they read the lists.
 */
package de.brilaro.cewe.resources.layout;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.CustomUnmarshalling;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Node;

@Root(name = "layout")
public class Layout implements Serializable, CustomUnmarshalling {

  public static final String MIRROR_NONE = "none";
  public static final String MIRROR_XAXIS = "x-axis";
  public static final String MIRROR_YAXIS = "y-axis";
  public static final String MIRROR_BOTH = "both";

  /**
   * Starts at 0, but unmarshal replaces it with null when the attribute is missing or empty.
   */
  @Attribute
  private Integer height = 0;
  @Attribute
  private Integer width = 0;
  @Attribute
  private String mirrored;
  /**
   * Each area list stays null until a setter or unmarshal runs; unmarshal always installs new
   * empty lists before filling them.
   */
  @ElementList(entry = "imagearea")
  private List<Area> imageAreas;
  @ElementList(entry = "freetextarea")
  private List<Area> freeTextAreas;
  @ElementList(entry = "textarea")
  private List<Area> textAreas;
  @Element()
  private Calendarium calendarium;
  @ElementList(entry = "clipartarea")
  private List<Area> clipartAreas;

  public Integer getHeight() {
    return height;
  }

  public void setHeight(Integer height) {
    this.height = height;
  }

  public Integer getWidth() {
    return width;
  }

  public void setWidth(Integer width) {
    this.width = width;
  }

  public String getMirrored() {
    return mirrored;
  }

  public void setMirrored(String mirrored) {
    this.mirrored = mirrored;
  }

  public List<Area> getImageAreas() {
    return imageAreas;
  }

  public void setImageAreas(List<Area> imageAreas) {
    this.imageAreas = imageAreas;
  }

  public List<Area> getFreeTextAreas() {
    return freeTextAreas;
  }

  public void setFreeTextAreas(List<Area> freeTextAreas) {
    this.freeTextAreas = freeTextAreas;
  }

  public List<Area> getTextAreas() {
    return textAreas;
  }

  public void setTextAreas(List<Area> textAreas) {
    this.textAreas = textAreas;
  }

  public Calendarium getCalendarium() {
    return calendarium;
  }

  public void setCalendarium(Calendarium calendarium) {
    this.calendarium = calendarium;
  }

  public List<Area> getClipartAreas() {
    return clipartAreas;
  }

  public void setClipartAreas(List<Area> clipartAreas) {
    this.clipartAreas = clipartAreas;
  }

  /**
   * Builds a new list, so callers may reorder it without touching the layout. The four lists are
   * copied under the instance lock, which equals and hashCode also take, and sorting happens after
   * the lock is released.
   */
  public List<Area> getAreasZSorted() {
    ArrayList<Area> areas = new ArrayList<Area>(8);
    synchronized (this) {
      if (imageAreas != null) areas.addAll(imageAreas);
      if (freeTextAreas != null) areas.addAll(freeTextAreas);
      if (textAreas != null) areas.addAll(textAreas);
      if (clipartAreas != null) areas.addAll(clipartAreas);
    }
    // Collections.sort is stable, so areas with equal sequence keep list order: image, free text,
    // text, clipart. For example, a text area with sequence 0 comes before an image area with
    // sequence 2. Every area needs a non-null sequence, or compareTo throws.
    Collections.sort(areas, new Comparator<Area>() {
      @Override
      public int compare(Area lhs, Area rhs) {
        return (lhs.getSequence()).compareTo(rhs.getSequence());
      }
    });

    return areas;
  }

  private Integer intAttribute(org.w3c.dom.Element element, String attributeName) {
    // DOM getAttribute returns an empty string for a missing attribute, so both null and empty map
    // to null. Otherwise the trimmed text is parsed, e.g. " 120 " gives 120. A non-numeric value
    // throws NumberFormatException, which is not wrapped because these calls sit outside
    // unmarshal's try block.
    String string = element.getAttribute(attributeName);
    if (string != null && !string.isEmpty()) {
      return Integer.parseInt(string.trim());
    } else {
      return null;
    }
  }

  @Override
  public void unmarshal(org.w3c.dom.Element element) throws UnmarshallingException {
    height = intAttribute(element, "height");
    width = intAttribute(element, "width");
    // A missing attribute yields an empty string here, not null, unlike height and width.
    mirrored = element.getAttribute("mirrored");

    imageAreas = new ArrayList<Area>();
    freeTextAreas = new ArrayList<Area>();
    textAreas = new ArrayList<Area>();
    clipartAreas = new ArrayList<Area>();

    Node child = element.getFirstChild();
    // One counter is shared by all four area kinds and advances only when an area lacks a
    // sequence. For example, an imagearea without one gets 0, a textarea with sequence 5 keeps 5,
    // and a following clipartarea without one gets 1. Assigned numbers can equal explicit ones.
    int i = 0;
    while (child != null) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        org.w3c.dom.Element childElement = (org.w3c.dom.Element) child;
        XMLUnmarshaller xmlUnmarshaller = new XMLUnmarshaller();
        try {
          // If several calendarium elements appear, the last one replaces the earlier ones.
          if (childElement.getTagName().equals("calendarium")) {
            calendarium = xmlUnmarshaller.unmarshal(childElement, Calendarium.class);
          }
          else if(childElement.getTagName().equals("imagearea")) {
            Area area = xmlUnmarshaller.unmarshal(childElement, Area.class);
            if (area.getSequence() == null) {
              area.setSequence((long) i);
              i++;
            }
            imageAreas.add(area);
          }
          else if(childElement.getTagName().equals("freetextarea")) {
            Area area = xmlUnmarshaller.unmarshal(childElement, Area.class);
            if (area.getSequence() == null) {
              area.setSequence((long) i);
              i++;
            }
            freeTextAreas.add(area);
          }
          else if(childElement.getTagName().equals("textarea")) {
            Area area = xmlUnmarshaller.unmarshal(childElement, Area.class);
            if (area.getSequence() == null) {
              area.setSequence((long) i);
              i++;
            }
            textAreas.add(area);
          }
          else if(childElement.getTagName().equals("clipartarea")) {
            Area area = xmlUnmarshaller.unmarshal(childElement, Area.class);
            if (area.getSequence() == null) {
              area.setSequence((long) i);
              i++;
            }
            clipartAreas.add(area);
          }
        } catch (Exception e) {
          throw new UnmarshallingException(e);
        }
      }
      child = child.getNextSibling();
    }
  }

  @Override
  public synchronized boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Layout layout = (Layout) o;

    if (height != null ? !height.equals(layout.height) : layout.height != null) return false;
    if (width != null ? !width.equals(layout.width) : layout.width != null) return false;
    if (mirrored != null ? !mirrored.equals(layout.mirrored) : layout.mirrored != null) return false;
    if (imageAreas != null ? !imageAreas.equals(layout.imageAreas) : layout.imageAreas != null) return false;
    if (freeTextAreas != null ? !freeTextAreas.equals(layout.freeTextAreas) : layout.freeTextAreas != null)
      return false;
    if (textAreas != null ? !textAreas.equals(layout.textAreas) : layout.textAreas != null) return false;
    if (clipartAreas != null ? !clipartAreas.equals(layout.clipartAreas) : layout.clipartAreas != null) return false;
    return !(calendarium != null ? !calendarium.equals(layout.calendarium) : layout.calendarium != null);

  }

  @Override
  public synchronized int hashCode() {
    int result = height != null ? height.hashCode() : 0;
    result = 31 * result + (width != null ? width.hashCode() : 0);
    result = 31 * result + (mirrored != null ? mirrored.hashCode() : 0);
    result = 31 * result + (imageAreas != null ? imageAreas.hashCode() : 0);
    result = 31 * result + (freeTextAreas != null ? freeTextAreas.hashCode() : 0);
    result = 31 * result + (textAreas != null ? textAreas.hashCode() : 0);
    result = 31 * result + (clipartAreas != null ? clipartAreas.hashCode() : 0);
    result = 31 * result + (calendarium != null ? calendarium.hashCode() : 0);
    return result;
  }
}
