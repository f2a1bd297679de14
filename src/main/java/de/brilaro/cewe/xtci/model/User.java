package de.brilaro.cewe.xtci.model;

/**
 * The user data the service exchanges: login, contact, consent flags, addresses and loyalty data.
 */
public interface User {

    InnerElementBoolean getDefaultingUser();

    void setDefaultingUser(InnerElementBoolean defaultingUser);

    InnerElementString getLogin();

    void setLogin(InnerElementString login);

    InnerElementString getPwd();

    void setPwd(InnerElementString pwd);

    Doi getDoi();

    void setDoi(Doi doi);

    InnerElementString getContactEmail();

    void setContactEmail(InnerElementString contactEmail);

    InnerElementString getNickname();

    void setNickname(InnerElementString nickname);

    InnerElementString getSecQuestion();

    void setSecQuestion(InnerElementString secQuestion);

    InnerElementString getSecAnswer();

    void setSecAnswer(InnerElementString secAnswer);

    InnerElementBoolean getAcceptNewsLetter();

    void setAcceptNewsLetter(InnerElementBoolean acceptNewsLetter);

    InnerElementString getCustomerCard();

    void setCustomerCard(InnerElementString customerCard);

    LoyaltyPartnerData getLoyaltyPartnerData();

    void setLoyaltyPartnerData(LoyaltyPartnerData loyaltyPartnerData);

    InnerElementString getLastLocationId();

    void setLastLocationId(InnerElementString lastLocationId);

    Addresses getAddresses();

    void setAddresses(Addresses addresses);

    InnerElementBoolean getAdvertisingLock();

    void setAdvertisingLock(InnerElementBoolean advertisingLock);

    InnerElementBoolean getReorderReminder();

    void setReorderReminder(InnerElementBoolean reorderReminder);

    InnerElementBoolean getAcceptSurvey();

    void setAcceptSurvey(InnerElementBoolean acceptSurvey);

    InnerElementBoolean getAcceptDataUtilisation();

    void setAcceptDataUtilisation(InnerElementBoolean ieb);

    InnerElementInt getAckPaymentDataXML();

    void setAckPaymentDataXML(InnerElementInt i);

    InnerElementInt getMinimumAgeConfirmed();

    void setMinimumAgeConfirmed(InnerElementInt minimumAgeConfirmed);

}
