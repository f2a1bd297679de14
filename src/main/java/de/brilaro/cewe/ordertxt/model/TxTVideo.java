package de.brilaro.cewe.ordertxt.model;

/**
 * The QR code image of a stored video, with the video's splits.
 */
public class TxTVideo extends TxTObject {
}
