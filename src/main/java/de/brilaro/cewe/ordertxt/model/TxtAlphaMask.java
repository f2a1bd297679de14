package de.brilaro.cewe.ordertxt.model;

/**
 * An alpha mask (grayscale JPEG) that clips the object it refers to (refObject).
 */
public class TxtAlphaMask extends TxTObject {
}
