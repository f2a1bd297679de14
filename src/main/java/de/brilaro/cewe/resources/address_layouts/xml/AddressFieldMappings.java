package de.brilaro.cewe.resources.address_layouts.xml;

public class AddressFieldMappings {
}
