package de.brilaro.cewe.resources.provider.postalcodeprovider;

public interface PostalCodeProvider {
}
