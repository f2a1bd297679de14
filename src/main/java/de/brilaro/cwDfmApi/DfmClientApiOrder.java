package de.brilaro.cwDfmApi;

/**
 * One order for {@link DfmClientApi#commitOrders(java.util.List)}: an image file and the product to
 * make of it, one of {@link DfmClientApi#getProducts()}. Without a product the kiosk's default
 * product is used.
 */
public class DfmClientApiOrder {
	private final String filepath;
	private final DfmClientApiProduct product;

	public DfmClientApiOrder(String filepath, DfmClientApiProduct product) {
		this.filepath = filepath;
		this.product = product;
	}

	public String getFilepath() {
		return filepath;
	}

	public DfmClientApiProduct getProduct() {
		return product;
	}
}
