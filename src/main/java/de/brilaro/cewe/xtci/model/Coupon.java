package de.brilaro.cewe.xtci.model;

import de.brilaro.cewe.xtci.enums.CouponType;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Die Class Coupon.
 * 
 * 
 * 
 */
@Root(
name = "coupon"
)
public class Coupon implements Serializable, Cloneable
{

  /** eine Prozentealabatt */
  public static final String TYPE_PERCENTAGE = "percent";
  /** ein Mengenrabatt */
  public static final String TYPE_QUANTITY = "quantity";
  /** ein betrag/abzug abbatt */
  public static final String TYPE_VALUE = "value";

  /** Kleinster Wert der Bedingung für Mengenrabatt. */
  @Attribute(
  name = "minimum_quantity"
  )
  private Integer minimumQuantity;

  /** Anzahl der kostenfreien Elemente für Mengenrabatt. */
  @Attribute(
  name = "free_quantity"
  )
  private Integer freeQuantity;

  /** Beschreibung des Coupons */
  @Attribute
  private String description;

  /** Kleinster Wert der Bedingung für Rabatt. */
  @Attribute(
  name = "minimum_price"
  )
  private Integer minimumPrice;

  /** Preis in Cent. */
  @Attribute
  private int price;

  /**
   * Art des Rabatts (siehe CouponType).
   */
  @Attribute
  private String type;

  /**
   * Gibt die Bedingungen an, die für die Einlösung dieses Coupons bestehen.
   */
  @ElementList(
  entry = "condition"
  )
  private List<CouponCondition> conditions;

  /**
   * Gibt an, ob der Coupon mehrfach eingelöst werden kann.
   */
  @Attribute(
  boolNumber = true
  )
  private Boolean shareable;

  /**
   * Zugehörige Kampagne.
   */
  @Attribute(
  name = "campaign_no"
  )
  private int campaignNo;

  /**
   * Die getCampaignNo.
   * 
   * @return the campaignNo
   */
  public int getCampaignNo()
  {
    return this.campaignNo;
  }

  /**
   * Setzt die campaignNo.
   * 
   * @param campaignNo the campaignNo
   */
  public void setCampaignNo(int campaignNo)
  {
    this.campaignNo = campaignNo;
  }

  /**
   * Die getType.
   * 
   * @return the type
   */
  public String getType()
  {
    return this.type;
  }

  /**
   * Setzt die type.
   * 
   * @param type the type
   */
  public void setType(String type)
  {
    this.type = type;
  }

  /**
   * Die getPrice.
   * 
   * @return the price
   */
  public int getPrice()
  {
    // The price is in cents, so 1999 stands for 19.99 in the main currency unit.
    return this.price;
  }

  /**
   * Setzt die price.
   * 
   * @param price the price
   */
  public void setPrice(int price)
  {
    this.price = price;
  }

  /**
   * Die getConditions.
   * 
   * @return the conditions
   */
  public List<CouponCondition> getConditions()
  {
    return this.conditions;
  }

  /**
   * Setzt die conditions.
   * 
   * @param conditions the conditions
   */
  public void setConditions(List<CouponCondition> conditions)
  {
    this.conditions = conditions;
  }

  /**
   * Ermittelt CouponType aus dem Dokument.
   * 
   * @return CouponType
   */
  public CouponType getCouponType()
  {
    // Each comparison calls equals on the constant's id, so a null type does not throw here. It
    // falls through to the final else instead. The order of the checks decides the result if two
    // constants share an id.
    if (CouponType.PERCENTAGE.getId().equals(this.type))
    {
      return CouponType.PERCENTAGE;
    }
    else if (CouponType.QUANTITY.getId().equals(this.type))
    {
      return CouponType.QUANTITY;
    }
    else if (CouponType.VALUE.getId().equals(this.type))
    {
      return CouponType.VALUE;
    }
    else if (CouponType.PERCENT.getId().equals(this.type))
    {
      return CouponType.PERCENT;
    }
    else
    {
      // An unknown or null type ends in an unchecked RuntimeException, so callers needing a
      // fallback must catch it.
      throw new RuntimeException("unkown " + this.type);
    }
  }

  /**
   * Die getMinimumPrice.
   * 
   * @return the minimumPrice
   */
  public Integer getMinimumPrice()
  {
    return this.minimumPrice;
  }

  /**
   * Setzt die minimumPrice.
   * 
   * @param minimumPrice the minimumPrice
   */
  public void setMinimumPrice(Integer minimumPrice)
  {
    this.minimumPrice = minimumPrice;
  }

  /**
   * Die isShareable.
   * 
   * @return gibt an, ob der Coupon mehrfach eingelöst werden kann
   */
  public boolean isShareable()
  {
    // A missing shareable attribute (null) counts as false. getShareable still returns the raw
    // null.
    return this.shareable == null ? false : this.shareable;
  }

  /**
   * Die getShareable.
   * 
   * @return the shareable
   */
  public Boolean getShareable()
  {
    return this.shareable;
  }

  /**
   * Setzt die shareable.
   * 
   * @param shareable the shareable
   */
  public void setShareable(Boolean shareable)
  {
    this.shareable = shareable;
  }

  /**
   * Die getDescription.
   * 
   * @return the description
   */
  public String getDescription()
  {
    return this.description;
  }

  /**
   * Setzt die description.
   * 
   * @param description the description
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * Die getFreeQuantity.
   * 
   * @return the freeQuantity
   */
  public Integer getFreeQuantity()
  {
    return this.freeQuantity;
  }

  /**
   * Setzt die freeQuantity.
   * 
   * @param freeQuantity the freeQuantity
   */
  public void setFreeQuantity(Integer freeQuantity)
  {
    this.freeQuantity = freeQuantity;
  }

  /**
   * Die getMinimumQuantity.
   * 
   * @return the minimumQuantity
   */
  public Integer getMinimumQuantity()
  {
    // Null when the attribute is absent, as with freeQuantity and minimumPrice. Callers must check
    // before unboxing.
    return this.minimumQuantity;
  }

  /**
   * Setzt die minimumQuantity.
   * 
   * @param minimumQuantity the minimumQuantity
   */
  public void setMinimumQuantity(Integer minimumQuantity)
  {
    this.minimumQuantity = minimumQuantity;
  }

  /**
   * Klont diese Instanz.
   * 
   * @return this.clone()
   */
  @Override
  public Coupon clone()
  {
    // Integer, String and Boolean fields are copied by reference. This is harmless because those
    // types are immutable.
    Coupon c = new Coupon();
    c.campaignNo = this.campaignNo;
    c.type = this.type;
    c.price = this.price;
    c.description = this.description;
    c.freeQuantity = this.freeQuantity;
    c.minimumPrice = this.minimumPrice;
    c.minimumQuantity = this.minimumQuantity;
    c.shareable = this.shareable;
    if (this.conditions != null)
    {
      // Only the list is new. Both coupons share the same CouponCondition objects, so changing a
      // condition shows in both. A null list stays null in the copy.
      c.conditions = new ArrayList<CouponCondition>(this.conditions);
    }
    return c;
  }

  /**
   * Covers all nine fields. campaignNo and price are added as plain ints, and null wrapper fields
   * count as 0.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + this.campaignNo;
    result = prime * result + ((this.conditions == null) ? 0 : this.conditions.hashCode());
    result = prime * result + ((this.description == null) ? 0 : this.description.hashCode());
    result = prime * result + ((this.freeQuantity == null) ? 0 : this.freeQuantity.hashCode());
    result = prime * result + ((this.minimumPrice == null) ? 0 : this.minimumPrice.hashCode());
    result = prime * result + ((this.minimumQuantity == null) ? 0 : this.minimumQuantity.hashCode());
    result = prime * result + this.price;
    result = prime * result + ((this.shareable == null) ? 0 : this.shareable.hashCode());
    result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
    return result;
  }

  /**
   * Conditions are compared with List.equals, so the same conditions in another order make coupons
   * unequal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    Coupon other = (Coupon) obj;
    if (this.campaignNo != other.campaignNo)
    {
      return false;
    }
    if (this.conditions == null)
    {
      if (other.conditions != null)
      {
        return false;
      }
    }
    else if (!this.conditions.equals(other.conditions))
    {
      return false;
    }
    if (this.description == null)
    {
      if (other.description != null)
      {
        return false;
      }
    }
    else if (!this.description.equals(other.description))
    {
      return false;
    }
    if (this.freeQuantity == null)
    {
      if (other.freeQuantity != null)
      {
        return false;
      }
    }
    else if (!this.freeQuantity.equals(other.freeQuantity))
    {
      return false;
    }
    if (this.minimumPrice == null)
    {
      if (other.minimumPrice != null)
      {
        return false;
      }
    }
    else if (!this.minimumPrice.equals(other.minimumPrice))
    {
      return false;
    }
    if (this.minimumQuantity == null)
    {
      if (other.minimumQuantity != null)
      {
        return false;
      }
    }
    else if (!this.minimumQuantity.equals(other.minimumQuantity))
    {
      return false;
    }
    if (this.price != other.price)
    {
      return false;
    }
    if (this.shareable == null)
    {
      if (other.shareable != null)
      {
        return false;
      }
    }
    else if (!this.shareable.equals(other.shareable))
    {
      return false;
    }
    if (this.type == null)
    {
      if (other.type != null)
      {
        return false;
      }
    }
    else if (!this.type.equals(other.type))
    {
      return false;
    }
    return true;
  }

}
