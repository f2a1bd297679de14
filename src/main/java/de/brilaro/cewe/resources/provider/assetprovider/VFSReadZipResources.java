package de.brilaro.cewe.resources.provider.assetprovider;

public class VFSReadZipResources {
}
