package de.brilaro.cewe.resources.provider.addresslayoutprovider;

import de.brilaro.cewe.resources.address_layouts.xml.Field;
import de.brilaro.cewe.resources.address_layouts.xml.Layout;
import de.brilaro.cewe.xtci.XTCIService;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public interface AddressLayoutProvider {
	/** A layout type is a discrete layout
	 *  For each layout type exists usually at least one combination of layout/isPrivate/private company
	 *  i.e. if this is for private, is there a company variant and what kind of layout it is.
	 *
	 */
	public enum LayoutType {
		/** regular dynamic fields */
		LOGIN("login",true,0),
		/** regular dynamic fields */
		REGISTRATION("registration",true,0),
		/**
		 * The third value is the 1-based position, in declaration order, of the paired variant.
		 * BILLING_PRIVATE's 4 selects values()[3], BILLING_COMPANY, whose 3 points back to index
		 * 2. Inserting or reordering constants breaks these pairs.
		 */
		BILLING_PRIVATE("billingPrivate",true,4),
		BILLING_COMPANY("billingCompany", false,3),
		/** regular dynamic fields */
		POSTCARD("postcard",true,0),
		SHIPPING_PRIVATE("shippingPrivate",true,7),
		SHIPPING_COMPANY("shippingCompany",false,6),
		POS_PRIVATE("posPrivate",true,9),
		POS_COMPANY("posCompany",false,8);

		/** What layout CEWE files is backing this resource?  */
		String layoutId;
		/** Is this addressform the private form for companies? */
		boolean isPrivate;
		/** Position (from 1 to N) of the matching company or private variant, 0 if there is none. */
		int companyOrPrivateVariant;

		LayoutType(final String layoutId, final boolean isPrivate,
				@Nullable final int companyOrPrivateVariant) {
			this.layoutId = layoutId;
			this.isPrivate = isPrivate;
			this.companyOrPrivateVariant = companyOrPrivateVariant;
		}

		/**
		 * A value of 0 means this type has no paired private or company form.
		 */
		public boolean hasPrivateOrCompanyVariant(){
			return companyOrPrivateVariant != 0;
		}

		public boolean isPrivateVariant() {
			return isPrivate;
		}

		/**
		 * Returns this when the type is already private or has no pair, so the result is never
		 * null.
		 */
		public LayoutType getPrivateVariant() {
			if(isPrivate){
				return this;
			}
			if(companyOrPrivateVariant == 0){
				return this;
			}
			// the variant is looked up by its 1-based position in values()
			return values()[companyOrPrivateVariant-1];
		}

		/**
		 * Returns this when the type is already a company form or has no pair.
		 */
		public LayoutType getCompanyVariant() {
			if(!isPrivate){
				return this;
			}
			if(companyOrPrivateVariant == 0){
				return this;
			}
			// the variant is looked up by its 1-based position in values()
			return values()[companyOrPrivateVariant - 1];
		}

		public String getLayoutId() {
			return layoutId;
		}

		/**
		 * Enum constants are single shared instances, so this changes the layout id for every user
		 * of the constant in the process.
		 */
		public void setLayoutId(final String layoutId) {
			this.layoutId = layoutId;
		}
	}

	/**
	 * Returns always a valid layout.
	 *
	 * @param language what language is used to fill in the values for the fields.
	 * @param windowsPhonePlatformId Can be 0 for others.
	 * @return A valid layout object (no not point into online services!).
	 *
	 * @throws java.io.IOException Can only be thrown by service or by local filesystem.
	 * @throws java.lang.InterruptedException can by thrown by local filesystem.
	 */
	public Layout getAddressLayout(LayoutType layoutType, String language, @Nullable int windowsPhonePlatformId) throws IOException, InterruptedException;

	public Field.Fields getFields(String language, @Nullable int windowsPhonePlatformId) throws IOException, InterruptedException;

	public void clearInMemoryCache();

    /**
	 * Tries to download the newest descriptor update. If not possible, it ultimative relies on local cache.
	 */
	public void updateFromXTCI(XTCIService xtciService) throws InterruptedException, IOException;
}
