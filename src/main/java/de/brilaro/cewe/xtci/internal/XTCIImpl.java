package de.brilaro.cewe.xtci.internal;

public class XTCIImpl {
}
