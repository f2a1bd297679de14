package de.brilaro.cewe.ordertxt.model;

/**
 * Vector content of a page (text, drawing, alternative content) as PDF.
 */
public class TxTPDF extends TxTObject {
}
