package de.brilaro.cewe.xtci.enums;

import de.brilaro.core.collections.Collections;

import java.util.List;

/**
 * Enumeration of possible coupon discounttyp constants.
 */
public enum DiscountType {

	/**
	 * No discount is provided
	 */
	NONE("-"),
	/**
	 * Discount for a certain quantity
	 */
	QUANTITY("B"),
	/**
	 * Discount for packages of products excluding transferCosts
	 */
	PACKAGES_EXCLUDING_TRANSFER("L"),
	/**
	 * Discount for packages of products including transferCosts
	 */
	PACKAGES_INCLUDING_TRANSFER("P"),
	/**
	 * Discounts inherited to add-ons
	 */
	INHERITED_FOR_ADDONS("I"),
	/**
	 * Discount for transfer for certain quantity.
	 */
	QUANTITY_FOR_TRANSFER("F"),
	/**
	 * Threshold based discount for transfer.
	 */
	THRESHOLD_FOR_TRANSFER("Z"),
	/**
	 * Discount for express for a certain quantity.
	 */
	QUANTITY_FOR_EXPRESS("X");

	/**
	 * The one-letter ids are the values exchanged with the service, so each must stay unique for
	 * fromId.
	 */
	private final String id;

	private DiscountType(final String pId) {
		id = pId;
	}

	/**
	 * @return The native id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the DiscountType associated with the given Id, returns null if
	 * the Id is unknown.
	 */
	public static DiscountType fromId(final String pId) {
		// The match is exact and case-sensitive: "b" does not find QUANTITY. A null id gives null,
		// because equals(null) is false.
		for (DiscountType type : DiscountType.values()) {
			if (type.id.equals(pId)) {
				return type;
			}
		}
		return null;
	}
	
	/**
	 * @return All possible enum values as a list.
	 */
	public static List<DiscountType> all() {
		// The list follows declaration order.
		return Collections.asList(values());
	}

}
