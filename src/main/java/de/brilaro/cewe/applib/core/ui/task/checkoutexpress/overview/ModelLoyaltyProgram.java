package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview;

import de.brilaro.cewe.xtci.model.LoyaltyPartner;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;

import java.util.List;

/**
 * The loyalty programmes the shop supports and the user's loyalty data.
 */
public class ModelLoyaltyProgram {
    private final List<LoyaltyPartner> mSupportedLoyaltyPartners;
    private final LoyaltyPartnerData mLoyaltyPartnerData;

    public ModelLoyaltyProgram(List<LoyaltyPartner> supportedLoyaltyPartners, LoyaltyPartnerData loyaltyPartnerData) {
        mSupportedLoyaltyPartners = supportedLoyaltyPartners;
        mLoyaltyPartnerData = loyaltyPartnerData;
    }

    public List<LoyaltyPartner> getSupportedLoyaltyPartners() {
        return mSupportedLoyaltyPartners;
    }

    public LoyaltyPartnerData getLoyaltyPartnerData() {
        return mLoyaltyPartnerData;
    }
}
