package de.brilaro.cewe.xtci.enums;

/**
 * Enumeration of supported ShipmentMethods, as given by the XTCI service.
 */
public enum ShipmentMethod {

	/**
	 * Default delivery method
	 */
	STANDARD_DELIVERY(0, false),

	HERMES_SHOP(92, true),

	DHL_PACKSTATION(96, true),

	SWIP_BOX(98, true),

	MONDIAL_RELAY(103, true),

	POST_OFFICE(105, true),

	WORKING_PLACE(140, false),

	PPL_HOME(50, false),

	PPL_PICKUP(97, true),

	FOXPOST(106, true),

	COLIS_PRIVE_RELAIS(108, true),

	ABRICOLIS(109, true),

	UPS_POLAND(240, false),

	DHL_POLAND(250, false),

	DPD_AUSTRIA(270, false),

	POST_AT(280, false);

	private final int id;

	/**
	 * Marks the methods whose delivery goes to a pickup point rather than to an address.
	 */
	private final boolean arePickupPointsAvailable;

	private ShipmentMethod(final int pId,
			final boolean pArePickupPointsAvailable) {
		id = pId;
		arePickupPointsAvailable = pArePickupPointsAvailable;
	}

	/**
	 * @return The native id
	 */
	public int getId() {
		return id;
	}

	public boolean arePickupPointsAvailable() {
		return arePickupPointsAvailable;
	}

	/**
	 * Returns the ShipmentMethod associated with the given Id, returns null if
	 * the Id is unknown.
	 */
	public static ShipmentMethod getById(int pId) {
		// Ids are not in declaration order, since 50 comes after 140, so lookup scans every value
		// instead of indexing. Ids must stay unique, because the first match wins.
		for (ShipmentMethod method : ShipmentMethod.values()) {
			if (method.getId() == pId) {
				return method;
			}
		}
		return null;
	}
    
    /**
     * Another name for getById. Unknown ids give null.
     */
    public static ShipmentMethod fromId(int pId) {
        return getById(pId);
    }
}
