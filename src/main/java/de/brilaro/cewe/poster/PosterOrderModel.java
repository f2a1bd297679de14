package de.brilaro.cewe.poster;

/**
 * The order model of a poster project (served by its order text generator).
 */
public interface PosterOrderModel {
}
