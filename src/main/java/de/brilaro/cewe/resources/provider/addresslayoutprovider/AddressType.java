package de.brilaro.cewe.resources.provider.addresslayoutprovider;

/**
 * The address kinds a postcard prints, with the address layout each is laid out by.
 */
public enum AddressType {
    POSTCARD_PRIVATE(AddressLayoutProvider.LayoutType.POSTCARD),
    POSTCARD_COMPANY(AddressLayoutProvider.LayoutType.POSTCARD);

    private final AddressLayoutProvider.LayoutType id;

    AddressType(AddressLayoutProvider.LayoutType id) {
        this.id = id;
    }

    public AddressLayoutProvider.LayoutType getId() {
        return id;
    }
}
