/*
 * Holds the setup values attached to an account as a mutable, serializable bean: locale and
 * currency codes, partner and customization identifiers, folder paths and key account numbers.
 * Folder paths are stored as strings and turned into File objects on each read. The language and
 * country codes are combined into a Locale on each read. pullDebugInformation copies every field
 * into a string map. equals and hashCode compare the same ten fields, so instances can be compared
 * or used as keys.
 */
package de.brilaro.cewe.applib.core.modules.setup.legacy;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * Setup data attached to an account.
 */
public class AppSetupData implements Serializable {


	/**
	 * Fixed so that serialized instances stay readable while the field layout stays compatible;
	 * changing it makes data written earlier fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -2179528511919121873L;

	private String languageISOCode;

	private String countryISOCode;

	private String currencyISOCode;

	private String partnerCode;


	private String folderCache;
	private String folderProjects;


	private String customizationId;


	/**
	 * Primitive, so it is 0 until set, while keyaccountPartner stays null until set.
	 */
	private int keyaccount;


	/**
	 * Optional.
	 */
	private Integer keyaccountPartner;


	/**
	 * Kept as a plain string; nothing in this class parses it into a Locale.
	 */
	private String lastSystemLocale;

	/**
	 * Builds a new Locale on each call, for example "de" and "DE" give de_DE. Locale's constructor
	 * throws NullPointerException if either code is still null, so both setters must run before
	 * this.
	 */
	public Locale getLocale() {
		return new Locale(languageISOCode, countryISOCode);
	}



	/**
	 * Returns a new File each time; java.io.File throws NullPointerException for a null path, so
	 * setFolderCache must have been called first.
	 */
	public File getFolderCache() {
		return new File(folderCache);
	}


	/**
	 * Same rule as getFolderCache: setFolderProjects must run first.
	 */
	public File getFolderProjects() {
		return new File(folderProjects);
	}

	public String getLanguageISOCode() {
		return languageISOCode;
	}


	public String getCountryISOCode() {
		return countryISOCode;
	}


	public String getCurrencyISOCode() {
		return currencyISOCode;
	}

	public String getPartnerCode() {

		return partnerCode;
	}

	public String getCustomizationId() {
		return customizationId;
	}

	public void setLanguageISOCode(final String languageISOCode) {
		this.languageISOCode = languageISOCode;
	}

	public void setCountryISOCode(final String countryISOCode) {
		this.countryISOCode = countryISOCode;
	}

	public void setCurrencyISOCode(final String currencyISOCode) {
		this.currencyISOCode = currencyISOCode;
	}

	public void setPartnerCode(final String partnerCode) {
		this.partnerCode = partnerCode;
	}

	public void setFolderCache(final String folderCache) {
		this.folderCache = folderCache;
	}

	public void setFolderProjects(final String folderProjects) {
		this.folderProjects = folderProjects;
	}

	public void setCustomizationId(final String customizationId) {
		this.customizationId = customizationId;
	}

	public int getKeyaccount() {
		return keyaccount;
	}

	public void setKeyaccount(final int keyaccount) {
		this.keyaccount = keyaccount;
	}



	public Integer getKeyaccountPartner() {
		return keyaccountPartner;
	}

	public void setKeyaccountPartner(final Integer keyaccountPartner) {
		this.keyaccountPartner = keyaccountPartner;
	}


	public String getLastSystemLocale() {
		return lastSystemLocale;
	}

	public void setLastSystemLocale(final String lastSystemLocale) {
		this.lastSystemLocale = lastSystemLocale;
	}

	/**
	 * Puts each field under its own field name and overwrites existing keys. String fields go in
	 * as they are, so unset ones are put as null. The two numbers are concatenated into strings,
	 * so an unset keyaccountPartner appears as the text "null" and an unset keyaccount as "0".
	 */
	public void pullDebugInformation(Map<String, String> map) {
		map.put("languageISOCode", languageISOCode);
		map.put("countryISOCode", countryISOCode);
		map.put("currencyISOCode", currencyISOCode);
		map.put("partnerCode", partnerCode);
		map.put("folderCache", folderCache);
		map.put("folderProjects", folderProjects);
		map.put("customizationId", customizationId);
		map.put("keyaccount", "" + keyaccount);
		map.put("keyaccountPartner", "" + keyaccountPartner);
		map.put("lastSystemLocale", lastSystemLocale);
	}

	/**
	 * Mixes exactly the fields that equals compares, with the 31-multiplier scheme and 0 for null,
	 * so equal objects always hash equally; a field added to equals must be added here too.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((countryISOCode == null) ? 0 : countryISOCode.hashCode());
		result = prime * result + ((currencyISOCode == null) ? 0 : currencyISOCode.hashCode());
		result = prime * result + ((customizationId == null) ? 0 : customizationId.hashCode());
		result = prime * result + ((folderCache == null) ? 0 : folderCache.hashCode());
		result = prime * result + ((folderProjects == null) ? 0 : folderProjects.hashCode());
		result = prime * result + keyaccount;
		result = prime * result + ((keyaccountPartner == null) ? 0 : keyaccountPartner.hashCode());
		result = prime * result + ((languageISOCode == null) ? 0 : languageISOCode.hashCode());
		result = prime * result + ((partnerCode == null) ? 0 : partnerCode.hashCode());
		result = prime * result + (lastSystemLocale != null ? lastSystemLocale.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance never equals a subclass instance even when
		// all fields are the same.
		if (getClass() != obj.getClass())
			return false;
		AppSetupData other = (AppSetupData) obj;
		// Each field pair counts as equal when both are null or equals holds; the first field that
		// differs ends the check with false.
		if (countryISOCode == null) {
			if (other.countryISOCode != null)
				return false;
		} else if (!countryISOCode.equals(other.countryISOCode))
			return false;
		if (currencyISOCode == null) {
			if (other.currencyISOCode != null)
				return false;
		} else if (!currencyISOCode.equals(other.currencyISOCode))
			return false;
		if (customizationId == null) {
			if (other.customizationId != null)
				return false;
		} else if (!customizationId.equals(other.customizationId))
			return false;
		if (folderCache == null) {
			if (other.folderCache != null)
				return false;
		} else if (!folderCache.equals(other.folderCache))
			return false;
		if (folderProjects == null) {
			if (other.folderProjects != null)
				return false;
		} else if (!folderProjects.equals(other.folderProjects))
			return false;
		if (keyaccount != other.keyaccount)
			return false;
		if (keyaccountPartner == null) {
			if (other.keyaccountPartner != null)
				return false;
		} else if (!keyaccountPartner.equals(other.keyaccountPartner))
			return false;
		if (languageISOCode == null) {
			if (other.languageISOCode != null)
				return false;
		} else if (!languageISOCode.equals(other.languageISOCode))
			return false;
		if (partnerCode == null) {
			if (other.partnerCode != null)
				return false;
		} else if (!partnerCode.equals(other.partnerCode))
			return false;
		if (lastSystemLocale == null) {
			if (other.lastSystemLocale != null)
				return false;
		} else if (!lastSystemLocale.equals(other.lastSystemLocale))
			return false;

		return true;
	}
}
