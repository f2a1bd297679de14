/*
 * Holds the settings for a form-based payment as the XML element form_based_payment_info: a
 * numeric pay method id and eight string attributes covering card brands, a template and three
 * result URLs. Each field has a plain getter and setter pair, and hashCode mixes all nine fields.
 * YES and NO are offered as string values, but no code here restricts any field to them.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "form_based_payment_info")
public class FormBasedPaymentInfo {
    public static final String YES = "yes";
    public static final String NO = "no";
    /**
     * A primitive int, so it reads 0 until set and is never null, unlike the string attributes.
     */
    @Attribute(name = "paymethod_id")
    private int paymethodId;
    @Attribute(name = "force_server_side_url_calculation")
    private String forceServerSideURLCalculation;
    @Attribute()
    private String template;
    /**
     * The chars values on this and the following attributes are handed to the serializer
     * annotation; this class itself does not truncate or check string lengths.
     */
    @Attribute(name = "cc_brand", chars = 16)
    private String ccBrand;
    @Attribute(name = "otf_brand", chars = 16)
    private String otfBrand;
    @Attribute(name = "template_name", chars = 256)
    private String templateName;
    @Attribute(name = "url_success", chars = 4000)
    private String urlSuccess;
    @Attribute(name = "url_failure", chars = 4000)
    private String urlFailure;
    @Attribute(name = "url_back", chars = 4000)
    private String urlBack;

    /**
     * Starts from 31*1 + paymethodId and then, for each string in the order written below,
     * multiplies by 31 and adds its hash, or 0 for null. With paymethodId 5 and all strings null
     * the first step gives 36 and each later step only multiplies by 31; int arithmetic wraps
     * silently on overflow, which a hash tolerates.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + paymethodId;
        result = prime * result
                + ((forceServerSideURLCalculation == null) ? 0
                        : forceServerSideURLCalculation.hashCode());
        result = prime * result
                + ((ccBrand == null) ? 0 : ccBrand.hashCode());
        result = prime * result
                + ((otfBrand == null) ? 0 : otfBrand.hashCode());
        result = prime * result
                + ((template == null) ? 0 : template.hashCode());
        result = prime * result
                + ((templateName == null) ? 0 : templateName.hashCode());
        result = prime * result
                + ((urlSuccess == null) ? 0 : urlSuccess.hashCode());
        result = prime * result
                + ((urlFailure == null) ? 0 : urlFailure.hashCode());
        result = prime * result + ((urlBack == null) ? 0 : urlBack.hashCode());
        return result;
    }

    public int getPaymethodId() {
        return paymethodId;
    }

    public void setPaymethodId(int paymethodId) {
        this.paymethodId = paymethodId;
    }

    public String getForceServerSideURLCalculation() {
        return forceServerSideURLCalculation;
    }

    public void setForceServerSideURLCalculation(
            String forceServerSideURLCalculation) {
        this.forceServerSideURLCalculation = forceServerSideURLCalculation;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getCcBrand() {
        return ccBrand;
    }

    public void setCcBrand(String ccBrand) {
        this.ccBrand = ccBrand;
    }

    public String getOtfBrand() {
        return otfBrand;
    }

    public void setOtfBrand(String otfBrand) {
        this.otfBrand = otfBrand;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getUrlSuccess() {
        return urlSuccess;
    }

    public void setUrlSuccess(String urlSuccess) {
        this.urlSuccess = urlSuccess;
    }

    public String getUrlFailure() {
        return urlFailure;
    }

    public void setUrlFailure(String urlFailure) {
        this.urlFailure = urlFailure;
    }

    public String getUrlBack() {
        return urlBack;
    }

    public void setUrlBack(String urlBack) {
        this.urlBack = urlBack;
    }

}
