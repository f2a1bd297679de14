package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;

import java.io.Serializable;

/**
 * Die Class CouponData.
 * 
 * 
 */
public class CouponData implements Serializable, Cloneable, Comparable<CouponData>
{

  /** Der Coupon */
  @Element(name = "coupon")
  private Coupon coupon;
  /** Die Kampagne */
  @Element(name = "coupon_campaign")
  private CouponCampaign campaign;

  CouponData()
  {
  }

  /**
   * Instantiiert ein neues CouponData Objekt.
   * 
   * @param coupon Coupon
   * @param campaign CouponCampaign
   */
  public CouponData(Coupon coupon, CouponCampaign campaign)
  {
    this.coupon = coupon;
    this.campaign = campaign;
  }

  /**
   * Die getCoupon.
   * 
   * @return the coupon
   */
  public Coupon getCoupon()
  {
    return this.coupon;
  }

  /**
   * Setzt die coupon.
   * 
   * @param coupon the coupon
   */
  public void setCoupon(Coupon coupon)
  {
    this.coupon = coupon;
  }

  /**
   * Die getCampaign.
   * 
   * @return the campaign
   */
  public CouponCampaign getCampaign()
  {
    return this.campaign;
  }

  /**
   * Setzt die campaign.
   * 
   * @param campaign the campaign
   */
  public void setCampaign(CouponCampaign campaign)
  {
    this.campaign = campaign;
  }

  /**
   * Klont diese Instanz.
   * 
   * @return this.clone()
   */
  @Override
  public CouponData clone()
  {
    // Both coupon and campaign are cloned, so the copy shares neither object with this instance.
    // Both must be set before cloning.
    Coupon coupon = this.coupon.clone();
    CouponCampaign cam = this.campaign.clone();

    return new CouponData(coupon, cam);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Combines campaign first, then coupon. With both null the result is 31 * 31 = 961.
    result = prime * result + ((this.campaign == null) ? 0 : this.campaign.hashCode());
    result = prime * result + ((this.coupon == null) ? 0 : this.coupon.hashCode());
    return result;
  }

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
    CouponData other = (CouponData) obj;
    if (this.campaign == null)
    {
      if (other.campaign != null)
      {
        return false;
      }
    }
    else if (!this.campaign.equals(other.campaign))
    {
      return false;
    }
    if (this.coupon == null)
    {
      if (other.coupon != null)
      {
        return false;
      }
    }
    else if (!this.coupon.equals(other.coupon))
    {
      return false;
    }
    return true;
  }

  /**
   * Sorts by campaign code alone. Both campaigns and their codes must be non-null. Two entries
   * with the same code compare as 0 even when equals returns false, so sorted sets keep only one
   * of them.
   */
  @Override
  public int compareTo(CouponData o)
  {
    return this.campaign.getCode().compareTo(o.campaign.getCode());
  }

}
