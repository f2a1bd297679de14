package de.brilaro.cewe.resources;

public class CWResourcesFactory {
}
