package de.brilaro.cewe.xtci.enums;

/**
 * Enumeration of supported delivery types that are passed to the XTCI service.
 */
public enum DeliveryType {

	/**
	 * Identifier for the local delivery. The customer picks up his order at a POS.
	 */
	POINT_OF_SALES(0),
	/**
	 * Identifier for mail order. Received parcel is delivered (if not selected otherwise) to the specified address.
	 */
	MAIL_ORDER(1),
	/**
	 * Identifier for on site delivery.
	 */
	ON_SITE(2);

	private final int id;

	private DeliveryType(final int pId) {
		id = pId;
	}

	/**
	 * @return The native id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the DeliveryType associated with the given Id, returns null if
	 * the Id is unknown.
	 */
	public static DeliveryType getById(int pId) {
		// Ids are fixed by the XTCI service and must not follow the ordinal order. Unknown ids
		// give null, so callers must check the result.
		switch (pId) {
		case 0:
			return POINT_OF_SALES;
		case 1:
			return MAIL_ORDER;
		case 2:
			return ON_SITE;
		default:
			return null;
		}
	}
    
    /**
     * Another name for getById, with the same null result for unknown ids.
     */
    public static DeliveryType fromId(int pId) {
        return getById(pId);
    }

}
