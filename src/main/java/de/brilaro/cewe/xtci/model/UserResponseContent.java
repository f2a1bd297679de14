/*
 * Holds one user record as a tree of wrapper elements that the reflection serializer reads and
 * writes through the Element annotations, and exposes it through the User interface. Most members
 * are plain accessors. A few methods turn the stored "last used" id strings into payment, online
 * transfer and credit card enums or a Long, and return null when the id is absent. copy and set
 * build a new record by cloning each wrapped field one by one. ensureAddressInitialized gives
 * callers a non-null address list to add to.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.OnlineTransferMethod;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.core.text.UtilText;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.ArrayList;

@Root(name = "blub")
public class UserResponseContent implements Cloneable, Serializable,User {

	/**
	 * Returned by getLastOnlineTransferMethod when the last payment method is online transfer but
	 * no transfer id element is present at all. It is static, so every instance shares it.
	 */
	private static OnlineTransferMethod defaultOnlineTransferMethod = OnlineTransferMethod.IDEAL;

	@Element(order = 16)
	private Addresses addresses;
	
	@Element(name = "accept_news_letter", order = 11)
	private InnerElementBoolean acceptNewsLetter;
	@Element(name = "advertising_lock", order = 10)
	private InnerElementBoolean advertisingLock;
	@Element(name = "accept_reorder_reminder", order = 12)
	private InnerElementBoolean reorderReminder;
	
	@Element(name = "accept_survey", order = 13)
	private InnerElementBoolean acceptSurvey;

	@Element(name = "contact_email", order = 5)
	private InnerElementString contactEmail;

    @Element(name = "customer_card", order = 14)
	private InnerElementString customerCard;

    @Element(order = 4)
	private Doi doi;

	/**
	 * These last_* ids are stored as strings and are read as numbers by the typed getters below,
	 * so a value that is not numeric makes those getters throw NumberFormatException.
	 */
	@Element(name = "last_credit_card_id")
	private InnerElementString lastCreditCardId;
    @Element(name = "last_location_id")
    private InnerElementString lastLocationId;
	@Element(name = "last_online_transfer_method_id")
	private InnerElementString lastOnlineTransferId;
	@Element(name = "last_pay_method_id")
	private InnerElementString lastPayMethodId;
	@Element(name = "last_shipping_address_id")
	private InnerElementString lastShippingAddressId;
	@Element(name = "defaulting_user")
	private InnerElementBoolean defaultingUser;

	@Element(order = 2)
	private InnerElementString login;

    @Element(name = "loyalty_partner_data", order = 15)
	private LoyaltyPartnerData loyaltyPartnerData;

    @Element(name = "minimum_age_confirmed", order = 7)
	private InnerElementInt minimumAgeConfirmed;

	@Element(order = 6)
	private InnerElementString nickname;

	@Element(name = "photopacks")
	private Photopacks photopacks;

	@Element(order = 3)
	private InnerElementString pwd;

    @Element(name = "sec_answer", order = 9)
	private InnerElementString secAnswer;

    @Element(name = "sec_question", order = 8)
	private InnerElementString secQuestion;

    /**
     * Stored as an int but used as a flag: setAcknowledgePaymentDatas writes 1 or 0, and
     * hasAcknowledgedPaymentDatas treats any non-zero value as true.
     */
    @Element(name = "acknowledged_payment_datas")
	private InnerElementInt acknowledged_payment_datas;

    @Override
	public InnerElementBoolean getDefaultingUser() {
		return defaultingUser;
	}

	@Override
	public void setDefaultingUser(InnerElementBoolean defaultingUser) {
		this.defaultingUser = defaultingUser;
	}

	@Override
	public InnerElementString getLogin() {
		return login;
	}

	@Override
	public void setLogin(InnerElementString login) {
		this.login = login;
	}

	@Override
	public InnerElementString getPwd() {
		return pwd;
	}

	@Override
	public void setPwd(InnerElementString pwd) {
		this.pwd = pwd;
	}

	@Override
	public Doi getDoi() {
		return doi;
	}

	@Override
	public void setDoi(Doi doi) {
		this.doi = doi;
	}

	@Override
	public InnerElementString getContactEmail() {
		return contactEmail;
	}

	@Override
	public void setContactEmail(InnerElementString contactEmail) {
		this.contactEmail = contactEmail;
	}

	@Override
	public InnerElementString getNickname() {
		return nickname;
	}

	@Override
	public void setNickname(InnerElementString nickname) {
		this.nickname = nickname;
	}

	@Override
	public InnerElementString getSecQuestion() {
		return secQuestion;
	}

	@Override
	public void setSecQuestion(InnerElementString secQuestion) {
		this.secQuestion = secQuestion;
	}

	@Override
	public InnerElementString getSecAnswer() {
		return secAnswer;
	}

	@Override
	public void setSecAnswer(InnerElementString secAnswer) {
		this.secAnswer = secAnswer;
	}

	@Override
	public InnerElementBoolean getAcceptNewsLetter() {
		return acceptNewsLetter;
	}

	@Override
	public void setAcceptNewsLetter(InnerElementBoolean acceptNewsLetter) {
		this.acceptNewsLetter = acceptNewsLetter;
	}

	@Override
	public InnerElementString getCustomerCard() {
		return customerCard;
	}

	@Override
	public void setCustomerCard(InnerElementString customerCard) {
		this.customerCard = customerCard;
	}

	@Override
	public LoyaltyPartnerData getLoyaltyPartnerData() {
		return loyaltyPartnerData;
	}

	@Override
	public void setLoyaltyPartnerData(LoyaltyPartnerData loyaltyPartnerData) {
		this.loyaltyPartnerData = loyaltyPartnerData;
	}

	/**
	 * Returns null when the id element is missing or blank per UtilText.isBlank; otherwise it
	 * parses the string as an int and looks it up with PaymentMethod.fromId.
	 */
	public PaymentMethod getLastPaymentMethod() {
		if (lastPayMethodId == null || UtilText.isBlank(lastPayMethodId.getValue())) {
			return null;
		}
		return PaymentMethod.fromId(Integer.parseInt(lastPayMethodId.getValue()));
	}

	public OnlineTransferMethod getLastOnlineTransferMethod() {

		// The default is used only when the transfer id element itself is null. An element that is
		// present but blank falls through to the next branch and yields null, even when the
		// payment method is online transfer. getLastPaymentMethod is called twice here and parses
		// the id each time.
		if(getLastPaymentMethod() != null &&
				getLastPaymentMethod().equals(PaymentMethod.ONLINE_TRANSFER) &&
				lastOnlineTransferId == null) {
			return defaultOnlineTransferMethod;
		} else if (lastOnlineTransferId == null || UtilText.isBlank(lastOnlineTransferId.getValue())) {
			return null;
		}
		return OnlineTransferMethod.fromId(Integer.parseInt(lastOnlineTransferId.getValue()));
	}

	/**
	 * Uses the same null/blank/parse pattern as getLastPaymentMethod, but looks the value up in
	 * CreditCard.
	 */
	public CreditCard getLastCreditCard() {
		if (lastCreditCardId == null || UtilText.isBlank(lastCreditCardId.getValue())) {
			return null;
		}
		return CreditCard.fromId(Integer.parseInt(lastCreditCardId.getValue()));
	}

	@Override
	public InnerElementString getLastLocationId() {
		return lastLocationId;
	}

	@Override
	public void setLastLocationId(InnerElementString lastLocationId) {
		this.lastLocationId = lastLocationId;
	}

	/**
	 * Parses with Long.parseLong rather than into an enum, so the raw address id comes back
	 * unchanged, or null when the element is missing or blank.
	 */
	public Long getLastShippingAddressId() {
		if (lastShippingAddressId == null || UtilText.isBlank(lastShippingAddressId.getValue())) {
			return null;
		}
		return Long.parseLong(lastShippingAddressId.getValue());
	}

	@Override
	public Addresses getAddresses() {
		return addresses;
	}

	@Override
	public void setAddresses(Addresses addresses) {
		this.addresses = addresses;
	}

	@Override
	public InnerElementBoolean getAdvertisingLock() {
		return advertisingLock;
	}

	@Override
	public void setAdvertisingLock(InnerElementBoolean advertisingLock) {
		this.advertisingLock = advertisingLock;
	}

	@Override
	public InnerElementBoolean getReorderReminder() {
		return reorderReminder;
	}

	@Override
	public void setReorderReminder(InnerElementBoolean reorderReminder) {
		this.reorderReminder = reorderReminder;
	}

	@Override
	public InnerElementBoolean getAcceptSurvey() {
		return acceptSurvey;
	}

	@Override
	public void setAcceptSurvey(InnerElementBoolean acceptSurvey) {
		this.acceptSurvey = acceptSurvey;
	}

	/**
	 * No field backs this value, so the getter always returns null and the setter ignores its
	 * argument.
	 */
	@Override
	public InnerElementBoolean getAcceptDataUtilisation(){
		return null;
	}

	@Override
	public void setAcceptDataUtilisation(InnerElementBoolean ieb){
		// Nothing here
	}

	/**
	 * Can be called repeatedly: each step only creates what is still null, so an existing
	 * container and list are kept with their contents.
	 */
	public  void ensureAddressInitialized()
	{
		if(addresses == null){
			addresses = new Addresses();
		}
		// The Addresses object may exist with a null list, for example after deserialization. This
		// check covers that case separately from a missing container.
		if(addresses.getAddresses() == null){
			addresses.setAddresses(new ArrayList<Address>(1));
		}
	}

	/**
	 * Builds an empty instance and fills it through set(this), so copy picks up exactly the fields
	 * that set handles.
	 */
	public UserResponseContent copy(){
		UserResponseContent userResponseContent = new UserResponseContent();

		userResponseContent.set(this);

		return userResponseContent;
	}

	public Photopacks getPhotopacks(){
		return photopacks;
	}

	/**
	 * Overwrites this object's fields from content. Each wrapped field is cloned when it is
	 * non-null and set to null otherwise, so after the call this object does not hold the same
	 * wrapper instances as the source for those fields. loyaltyPartnerData is the exception: it is
	 * assigned directly, so both objects then reference the same instance.
	 */
	public void set(UserResponseContent content){
		loyaltyPartnerData = content.loyaltyPartnerData;
		if(content.acceptNewsLetter != null){
			acceptNewsLetter = content.acceptNewsLetter.clone();
		} else{
			acceptNewsLetter = null;
		}
		if(content.advertisingLock != null){
			advertisingLock = content.advertisingLock.clone();
		} else{
			advertisingLock = null;
		}
		if(content.reorderReminder != null){
			reorderReminder = content.reorderReminder.clone();
		} else{
			reorderReminder = null;
		}
		if(content.acceptSurvey != null){
			acceptSurvey = content.acceptSurvey.clone();
		} else{
			acceptSurvey = null;
		}
		if(content.contactEmail != null){
			contactEmail = content.contactEmail.clone();
		} else{
			contactEmail = null;
		}
		if(content.customerCard != null){
			customerCard = content.customerCard.clone();
		} else{
			customerCard = null;
		}
		if(content.doi != null){
			doi = content.doi.clone();
		} else{
			doi = null;
		}
		if(content.login != null){
			login = content.login.clone();
		} else{
			login = null;
		}
		if(content.nickname != null){
			nickname = content.nickname.clone();
		} else{
			nickname = null;
		}
		if(content.pwd != null){
			pwd = content.pwd.clone();
		} else{
			pwd = null;
		}
		if(content.secAnswer != null){
			secAnswer = content.secAnswer.clone();
		} else{
			secAnswer = null;
		}
		if(content.secQuestion != null){
			secQuestion = content.secQuestion.clone();
		} else{
			secQuestion = null;
		}
		if(content.addresses != null){
			addresses = content.addresses.clone();
		} else{
			addresses = null;
		}
		if(content.photopacks != null){
			photopacks = content.photopacks.clone();
		} else{
			photopacks = null;
		}
		// The acknowledgement flag is copied through the XML accessors rather than the field
		// directly. It follows the same clone-or-null rule as the other fields.
		if(content.getAckPaymentDataXML() != null){
			setAckPaymentDataXML(content.getAckPaymentDataXML().clone());
		} else{
			setAckPaymentDataXML(null);
		}
		// Unlike the fields above, this one is only written when the source value is non-null.
		// When the source is null, this object keeps whatever value it already had.
		if(content.minimumAgeConfirmed != null){
			minimumAgeConfirmed = content.minimumAgeConfirmed.clone();
		}
	}

	/**
	 * A null argument removes the element entirely. Example: true stores InnerElementInt(1) and
	 * false stores InnerElementInt(0), which hasAcknowledgedPaymentDatas reads back as true and
	 * false.
	 */
	public void setAcknowledgePaymentDatas(Boolean b) {
		if(b == null){
			this.acknowledged_payment_datas = null;
		} else{
			this.acknowledged_payment_datas = new InnerElementInt(b ? 1 : 0);
		}
	}

	/**
	 * A missing element counts as not acknowledged. Any non-zero stored value, such as 2 read from
	 * XML, counts as acknowledged.
	 */
	public boolean hasAcknowledgedPaymentDatas() {
		if(acknowledged_payment_datas == null){
			return false;
		} else{
			return acknowledged_payment_datas.getValue() != 0;
		}
	}
	
	/**
	 * Gives raw access to the same field behind setAcknowledgePaymentDatas and
	 * hasAcknowledgedPaymentDatas, with no conversion to a boolean.
	 */
	@Override
	public InnerElementInt getAckPaymentDataXML() {
		return acknowledged_payment_datas;
	}

	@Override
	public void setAckPaymentDataXML(InnerElementInt i) {
		this.acknowledged_payment_datas = i;
	}

	@Override
	public InnerElementInt getMinimumAgeConfirmed() {
		return minimumAgeConfirmed;
	}

	@Override
	public void setMinimumAgeConfirmed(InnerElementInt minimumAgeConfirmed) {
		this.minimumAgeConfirmed = minimumAgeConfirmed;
	}
}
