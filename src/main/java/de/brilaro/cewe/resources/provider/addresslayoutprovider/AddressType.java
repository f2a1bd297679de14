package de.brilaro.cewe.resources.provider.addresslayoutprovider;

public enum AddressType {
}
