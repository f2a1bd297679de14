package com.adjust.sdk;

/**
 * Stand-in for an Adjust SDK event (see {@link Adjust}): its token and revenue.
 */
public class AdjustEvent {

    private final String mToken;
    private double mRevenue;
    private String mCurrency;

    public AdjustEvent(String eventToken) {
        mToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        mRevenue = revenue;
        mCurrency = currency;
    }
}
