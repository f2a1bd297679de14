package de.brilaro.cewe.resources.provider.postalcodeprovider;

public class PostalCode {
}
