package de.brilaro.cewe.resources;

public interface TranslationProvider {
}
