package de.brilaro.cewe.xtci.model;


import java.io.Serializable;

/**
 * A coupon's campaign and the code the user typed.
 */
public class CouponCampaign implements Serializable, Cloneable {
    private int campaignNo;
    private String code;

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
