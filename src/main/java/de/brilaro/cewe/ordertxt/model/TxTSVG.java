package de.brilaro.cewe.ordertxt.model;

/**
 * SVG content of a page (clipart, calendar).
 */
public class TxTSVG extends TxTObject {
}
