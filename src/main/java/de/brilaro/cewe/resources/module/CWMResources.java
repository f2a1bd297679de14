package de.brilaro.cewe.resources.module;

public class CWMResources {
}
