package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A coupon's campaign and the code the user typed.
 */
@Root(name = "coupon_campaign")
public class CouponCampaign implements Serializable, Cloneable {
    @Attribute(name = "campaign_no")
    private int campaignNo;
    @Attribute(name = "code")
    private String code;

    public CouponCampaign() {
    }

    public CouponCampaign(int campaignNo, String code) {
    this.campaignNo = campaignNo;
    this.code = code;
    }
    
    @Override
    public CouponCampaign clone() {
    return new CouponCampaign(campaignNo, code);
    }
    
    public int getCampaignNo() {
        return campaignNo;
    }

    public void setCampaignNo(int campaignNo) {
        this.campaignNo = campaignNo;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
