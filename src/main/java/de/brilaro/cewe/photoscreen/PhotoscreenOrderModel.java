package de.brilaro.cewe.photoscreen;

/**
 * The order model of a photo screen project (served by its order text generator).
 */
public interface PhotoscreenOrderModel {
}
