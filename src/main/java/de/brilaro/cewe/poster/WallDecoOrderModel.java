package de.brilaro.cewe.poster;

/**
 * The order model of a wall decoration project (served by its order text generator).
 */
public interface WallDecoOrderModel {
}
