package de.brilaro.cewe.resources;

public interface TemplateProvider {
}
