/*
 * Holds one placeable rectangle of a layout, read from XML attributes: its edges, centre, optional
 * explicit size, rotation, a type string and a sequence number that orders areas. Width and height
 * fall back to values derived from the edges when they are not set. equals and hashCode use only
 * the stored fields.
 */
package de.brilaro.cewe.resources.layout;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Layout.unmarshal also builds instances from freetextarea, textarea and clipartarea elements,
 * because it passes Area.class directly.
 */
@Root(name = "imagearea")
public class Area implements Serializable {

  @Attribute
  private Integer bottom;
  @Attribute
  private Integer top;
  @Attribute
  private Integer left;
  @Attribute
  private Integer right;
  @Attribute
  private Integer centerX;
  @Attribute
  private Integer centerY;
  @Attribute
  private Integer width;
  @Attribute
  private Integer height;
  /**
   * Acts as the z-order key. Layout.unmarshal fills it with a running number when the attribute is
   * absent, and Layout.getAreasZSorted compares it without a null check.
   */
  @Attribute
  private Long sequence;
  /**
   * Primitive, so it is 0 when unset. setRotation must get a non-null value because it unboxes
   * into this field.
   */
  @Attribute
  private int rotation;
  @Attribute
  private String type;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Integer getBottom() {
    return bottom;
  }

  public void setBottom(Integer bottom) {
    this.bottom = bottom;
  }

  public Integer getTop() {
    return top;
  }

  public void setTop(Integer top) {
    this.top = top;
  }

  public Integer getLeft() {
    return left;
  }

  public void setLeft(Integer left) {
    this.left = left;
  }

  public Integer getRight() {
    return right;
  }

  public void setRight(Integer right) {
    this.right = right;
  }

  public Integer getCenterX() {
    return centerX;
  }

  public void setCenterX(Integer centerX) {
    this.centerX = centerX;
  }

  public Integer getCenterY() {
    return centerY;
  }

  public void setCenterY(Integer centerY) {
    this.centerY = centerY;
  }

  public Integer getWidth() {
    // With no stored width the result is derived from the edges, e.g. left=10, right=110 gives
    // 100; both edges must then be non-null or unboxing throws.
    if (width == null) return right - left;
    return width;
  }

  public void setWidth(Integer width) {
    this.width = width;
  }

  public Integer getHeight() {
    // Same fallback as getWidth, e.g. top=20, bottom=70 gives 50; top and bottom must be non-null
    // when height is absent.
    if (height == null) return bottom - top;
    return height;
  }

  public void setHeight(Integer height) {
    this.height = height;
  }

  public Integer getRotation() {
    return rotation;
  }

  public void setRotation(Integer rotation) {
    this.rotation = rotation;
  }

  public Long getSequence() {
    return sequence;
  }

  public void setSequence(Long sequence) {
    this.sequence = sequence;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Area area = (Area) o;

    if (bottom != null ? !bottom.equals(area.bottom) : area.bottom != null) return false;
    if (top != null ? !top.equals(area.top) : area.top != null) return false;
    if (left != null ? !left.equals(area.left) : area.left != null) return false;
    if (right != null ? !right.equals(area.right) : area.right != null) return false;
    if (centerX != null ? !centerX.equals(area.centerX) : area.centerX != null) return false;
    if (centerY != null ? !centerY.equals(area.centerY) : area.centerY != null) return false;
    if (width != null ? !width.equals(area.width) : area.width != null) return false;
    if (height != null ? !height.equals(area.height) : area.height != null) return false;
    if (rotation != area.rotation) return false;
    if (sequence != null ? !sequence.equals(area.sequence) : area.sequence != null) return false;
    return type != null ? type.equals(area.type) : area.type == null;

  }

  @Override
  public int hashCode() {
    int result = bottom != null ? bottom.hashCode() : 0;
    result = 31 * result + (top != null ? top.hashCode() : 0);
    result = 31 * result + (left != null ? left.hashCode() : 0);
    result = 31 * result + (right != null ? right.hashCode() : 0);
    result = 31 * result + (centerX != null ? centerX.hashCode() : 0);
    result = 31 * result + (centerY != null ? centerY.hashCode() : 0);
    result = 31 * result + (width != null ? width.hashCode() : 0);
    result = 31 * result + (height != null ? height.hashCode() : 0);
    result = 31 * result + (rotation);
    result = 31 * result + (sequence != null ? sequence.hashCode() : 0);
    result = 31 * result + (type != null ? type.hashCode() : 0);
    return result;
  }
}
