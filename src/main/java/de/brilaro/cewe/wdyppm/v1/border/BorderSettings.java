package de.brilaro.cewe.wdyppm.v1.border;

/**
 * The settings of a border drawn around an area; one implementation per border kind.
 */
public interface BorderSettings {
}
