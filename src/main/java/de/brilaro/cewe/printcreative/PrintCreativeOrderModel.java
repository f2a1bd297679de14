package de.brilaro.cewe.printcreative;

/**
 * The order model of a creative print project (served by its order text generator).
 */
public interface PrintCreativeOrderModel {
}
