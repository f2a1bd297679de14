package de.brilaro.cewe.resources.provider.fontsprovider.impl;

public class FontDefinitionImpl {
}
