package de.brilaro.cewe.resources.provider.assetprovider;

public interface AssetProvider {
}
