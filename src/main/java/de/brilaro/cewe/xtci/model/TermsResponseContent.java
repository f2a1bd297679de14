package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;

import java.io.Serializable;

public class TermsResponseContent implements Serializable {
    @Element(name = "terms")
    private InnerElementString terms;
    @Element(name = "url")
    private InnerElementString url;
    @Element(name = "support_information")
    private InnerElementString supportInformation;
    @Element(name = "legal_notice")
    private InnerElementString legalNotice;
    @Element(name = "terms_and_conditions")
    private InnerElementString termsAndConditions;
    @Element(name = "privacy_statement")
    private InnerElementString privacyStatement;
    @Element(name = "minimum_age")
    private InnerElementString minimumAge;

    public InnerElementString getTerms() {
        return terms;
    }

    public void setTerms(InnerElementString terms) {
        this.terms = terms;
    }

    public InnerElementString getUrl() {
        return url;
    }

    public void setUrl(InnerElementString url) {
        this.url = url;
    }

    /** @return the hotline's text (phone numbers, hours, mail) */
    public InnerElementString getSupportInformation() {
        return supportInformation;
    }

    public InnerElementString getLegalNotice() {
        return legalNotice;
    }

    public InnerElementString getTermsAndConditions() {
        return termsAndConditions;
    }

    public InnerElementString getPrivacyStatement() {
        return privacyStatement;
    }

    /** @return the minimum age of a customer, as a number */
    public InnerElementString getMinimumAge() {
        return minimumAge;
    }
}
