package de.brilaro.cewe.resources;

public interface CWResources {
}
